package com.talvotor.musicstudio3.graphics;

/** Which readout a slider's value feeds (Slider.display); values only identify. */
public final class ValueDisplay {
  public static final int ROOM_SIZE = 1;
  public static final int BRIGHTNESS = 2;
  public static final int DELAY = 3;

  private ValueDisplay() { /* constants only */ }
}
