package com.talvotor.musicstudio3;

/**
 * The tools of the tracks screen's NOTES mode, held in the note editor's mode: VIEW is its IDLE,
 * RESIZE its LENGTH and VELOCITY its VOLUME.
 */
final class NoteTool {
  static final int VIEW = EditMode.IDLE, SELECT = EditMode.SELECT, ERASE = 10, DRAW = EditMode.DRAW,
      MOVE = EditMode.MOVE, RESIZE = EditMode.LENGTH, VELOCITY = EditMode.VOLUME;

  private NoteTool() { /* constants only */ }
}
