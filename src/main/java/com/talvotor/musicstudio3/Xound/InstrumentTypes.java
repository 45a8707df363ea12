package com.talvotor.musicstudio3.Xound;

/**
 * Instrument type codes (ClipTrack.firstIndex). Instrument files store an index into all(), so
 * the order of all() is part of the file format.
 */
public final class InstrumentTypes {
  public static final int MELODIC = 1;
  public static final int STANDARD = MELODIC;
  public static final int DRUM_KIT = 2;
  public static final int DEFAULT = MELODIC;

  private static final int[] ALL = {MELODIC, DRUM_KIT};

  private InstrumentTypes() {
  }

  public static int[] all() {
    return ALL.clone();
  }
}
