package com.talvotor.musicstudio3;

/** Widget styles, 1-based: Group.addButton takes a style minus one. */
public final class Layout {
  // ProjectBrowser: the file action buttons are plain push buttons
  public static final int NEW = 1, LOAD = 1, SAVE = 1, DELETE = 1, EXPORT = 1, SHARE = 1;

  // PopupController: text buttons, checkboxes with a caption, and the record button
  public static final int BUTTON = 1, CHECKBOX = 2, RECORD_BUTTON = 3;

  private Layout() { /* constants only */ }
}
