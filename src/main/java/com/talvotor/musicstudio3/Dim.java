/*
 * Gives TracksView lower-case aliases for DimenIds constants. Each field holds the enum constant
 * of the same name in upper case, so Dim.lcd and DimenIds.LCD are the same object and compare
 * equal with ==. The class has no other state, and its constructor is private.
 */
package com.talvotor.musicstudio3;

/** TracksView's names of its DimenIds geometry. */
final class Dim {
  /**
   * Aliases run in alphabetical order of name. A new alias compiles only if DimenIds already
   * declares the matching constant.
   */
  static final DimenIds add_bar = DimenIds.ADD_BAR;
  static final DimenIds add_track = DimenIds.ADD_TRACK;
  static final DimenIds add_track_offset = DimenIds.ADD_TRACK_OFFSET;
  static final DimenIds bottom_area = DimenIds.BOTTOM_AREA;
  static final DimenIds btn_baredit = DimenIds.BTN_BAREDIT;
  static final DimenIds btn_loop = DimenIds.BTN_LOOP;
  static final DimenIds btn_metronome = DimenIds.BTN_METRONOME;
  static final DimenIds btn_pause = DimenIds.BTN_PAUSE;
  static final DimenIds btn_play = DimenIds.BTN_PLAY;
  static final DimenIds btn_tempo = DimenIds.BTN_TEMPO;
  static final DimenIds btn_trackedit = DimenIds.BTN_TRACKEDIT;
  static final DimenIds btn_undo = DimenIds.BTN_UNDO;
  static final DimenIds btn_zoom = DimenIds.BTN_ZOOM;
  static final DimenIds btn_zoom_full = DimenIds.BTN_ZOOM_FULL;
  static final DimenIds btn_zoomin = DimenIds.BTN_ZOOMIN;
  static final DimenIds btn_zoomout = DimenIds.BTN_ZOOMOUT;
  /**
   * The hint_ and tip_ aliases are separate DimenIds constants, so hint_board and tip_board_m do
   * not share a value through this class.
   */
  static final DimenIds hint_board = DimenIds.HINT_BOARD;
  static final DimenIds hint_ok = DimenIds.HINT_OK;
  static final DimenIds hint_pinch = DimenIds.HINT_PINCH;
  static final DimenIds hint_slide = DimenIds.HINT_SLIDE;
  static final DimenIds hint_text = DimenIds.HINT_TEXT;
  static final DimenIds keyboard_width = DimenIds.KEYBOARD_WIDTH;
  static final DimenIds layout_zoom_button = DimenIds.LAYOUT_ZOOM_BUTTON;
  static final DimenIds layout_zoomin = DimenIds.LAYOUT_ZOOMIN;
  static final DimenIds layout_zoomout = DimenIds.LAYOUT_ZOOMOUT;
  static final DimenIds lcd = DimenIds.LCD;
  static final DimenIds lcd_bar = DimenIds.LCD_BAR;
  static final DimenIds lcd_beat = DimenIds.LCD_BEAT;
  static final DimenIds lcd_spacing = DimenIds.LCD_SPACING;
  static final DimenIds loop_end_zone = DimenIds.LOOP_END_ZONE;
  static final DimenIds marker_offset = DimenIds.MARKER_OFFSET;
  static final DimenIds max_key_range = DimenIds.MAX_KEY_RANGE;
  static final DimenIds menu_bar = DimenIds.MENU_BAR;
  static final DimenIds min_key_range = DimenIds.MIN_KEY_RANGE;
  /**
   * The minimap aliases share a prefix but point at six distinct DimenIds constants.
   */
  static final DimenIds minimap = DimenIds.MINIMAP;
  static final DimenIds minimap_button = DimenIds.MINIMAP_BUTTON;
  static final DimenIds minimap_frame = DimenIds.MINIMAP_FRAME;
  static final DimenIds minimap_length = DimenIds.MINIMAP_LENGTH;
  static final DimenIds minimap_loop_marker = DimenIds.MINIMAP_LOOP_MARKER;
  static final DimenIds minimap_position = DimenIds.MINIMAP_POSITION;
  static final DimenIds playhead_width = DimenIds.PLAYHEAD_WIDTH;
  static final DimenIds ruler_height = DimenIds.RULER_HEIGHT;
  static final DimenIds ruler_left = DimenIds.RULER_LEFT;
  static final DimenIds ruler_major_tick = DimenIds.RULER_MAJOR_TICK;
  static final DimenIds ruler_marker = DimenIds.RULER_MARKER;
  static final DimenIds ruler_minor_tick = DimenIds.RULER_MINOR_TICK;
  static final DimenIds ruler_right = DimenIds.RULER_RIGHT;
  static final DimenIds scroll_step = DimenIds.SCROLL_STEP;
  static final DimenIds scrollbar_width = DimenIds.SCROLLBAR_WIDTH;
  static final DimenIds shadow = DimenIds.SHADOW;
  static final DimenIds tab_tracks = DimenIds.TAB_TRACKS;
  static final DimenIds tempo_label = DimenIds.TEMPO_LABEL;
  static final DimenIds tip_board_l = DimenIds.TIP_BOARD_L;
  static final DimenIds tip_board_m = DimenIds.TIP_BOARD_M;
  static final DimenIds tip_board_r = DimenIds.TIP_BOARD_R;
  static final DimenIds tip_pinch = DimenIds.TIP_PINCH;
  static final DimenIds tip_pinch_text = DimenIds.TIP_PINCH_TEXT;
  static final DimenIds tip_slide = DimenIds.TIP_SLIDE;
  static final DimenIds tip_slide_text = DimenIds.TIP_SLIDE_TEXT;
  static final DimenIds toolbar_button = DimenIds.TOOLBAR_BUTTON;
  static final DimenIds track_icon = DimenIds.TRACK_ICON;
  /**
   * track_row ends the alphabetical run; the two menu zoom aliases below stand apart from it.
   */
  static final DimenIds track_row = DimenIds.TRACK_ROW;
  // TracksView: the zoom menu's own zoom buttons, right of its minimap
  static final DimenIds menu_zoomin = DimenIds.MENU_ZOOMIN;
  /**
   * It pairs with menu_zoomin, as a separate constant from the toolbar's btn_zoomout and
   * layout_zoomout.
   */
  static final DimenIds menu_zoomout = DimenIds.MENU_ZOOMOUT;

  /**
   * Nothing creates a Dim; callers read only its static fields, which are set when the class first
   * loads and never change.
   */
  private Dim() { /* names only */ }
}
