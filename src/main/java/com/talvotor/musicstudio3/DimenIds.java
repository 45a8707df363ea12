package com.talvotor.musicstudio3;

/**
 * Layout geometry for the base screen of 1280 x 752 pixels, y up: one value (a dimension), two
 * (a point or a size) or four (x, y, width, height). EnumUtils scales them to the surface.
 */
public enum DimenIds {
  // ProjectBrowser: the list's origin is its top left corner; tabs and buttons are placed by
  // their top left corner
  TOP_BAR(0, 700, 1280, 52),
  PROJECTS_TAB(0, 752, 200, 52),
  WAVEFORM_TAB(200, 752, 180, 52),
  INSTR_TAB(380, 752, 180, 52),
  TAB_OFFSET_X(0),
  TAB_OFFSET_Y(0),
  RIGHT_TAB_OFFSET(0),
  LIST(20, 690, 900, 560),
  LIST_ROW_HEIGHT(56),
  LIST_ICON(10, 8, 40, 40),
  LIST_TEXT_X(64),
  LIST_TEXT_Y(30),
  LIST_DETAIL_Y(8),
  SCROLL_HIT_WIDTH(40),
  SCROLL_TRACK_WIDTH(12),
  SCROLL_THUMB_WIDTH(12),
  NEW_BUTTON(980, 640),
  LOAD_BUTTON(980, 560),
  SAVE_BUTTON(980, 480),
  DELETE_BUTTON(980, 400),
  EXPORT_BUTTON(980, 300),
  SHARE_BUTTON(980, 220),
  STATUS_TEXT(300, 90),
  CLOCK_TEXT(1200, 90),
  ;

  final float[] values;

  DimenIds(float... values) {
    this.values = values;
  }
}
