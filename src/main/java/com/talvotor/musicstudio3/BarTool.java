package com.talvotor.musicstudio3;

/**
 * The tools of the tracks screen's BARS mode, held in the track edit menu's mode: VIEW is its
 * NONE, TOGGLE its SELECT_CHANGE (add to the selection), COPY a move of a duplicate, INSERT the
 * bar edit.
 */
final class BarTool {
  static final int VIEW = EditMode.NONE, SELECT = EditMode.SELECT, TOGGLE = EditMode.SELECT_CHANGE,
      MOVE = EditMode.MOVE, COPY = 9, INSERT = EditMode.BAR_EDIT;

  private BarTool() { /* constants only */ }
}
