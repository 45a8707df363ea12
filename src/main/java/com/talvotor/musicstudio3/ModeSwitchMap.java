package com.talvotor.musicstudio3;

/** Maps a ViewMode (index mode - 1) to its editor: 1 tracks, 2 bars, 3 notes. */
final class ModeSwitchMap {
  static final int[] modes = {1, 2, 3};

  private ModeSwitchMap() { /* table only */ }
}
