package com.talvotor.musicstudio3;

/**
 * The edit modes of the track edit menu (NONE .. BAR_EDIT) and of the note editor (IDLE, DRAW,
 * LENGTH, VOLUME); the values only identify. NONE and IDLE are the starting mode.
 */
final class EditMode {
  static final int NONE = 0, IDLE = 0, SELECT = 1, SELECT_CHANGE = 2, MOVE = 3, TRANSPOSE = 4,
      BAR_EDIT = 5, DRAW = 6, LENGTH = 7, VOLUME = 8;
  private static final int[] ALL = {NONE, SELECT, SELECT_CHANGE, MOVE, TRANSPOSE, BAR_EDIT, DRAW, LENGTH, VOLUME};

  private EditMode() { /* constants only */ }

  static int[] values() {
    return ALL.clone();
  }
}
