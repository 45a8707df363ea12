package com.talvotor.musicstudio3;

/** The modes of the tracks screen, 1-based: ModeSwitchMap.modes is indexed by mode - 1. */
final class ViewMode {
  static final int TRACKS = 1, BARS = 2, NOTES = 3;

  private ViewMode() { /* constants only */ }
}
