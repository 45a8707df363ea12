package com.talvotor.musicstudio3;

/** The phase of a finger's record: down, moving, lifted. */
public final class TouchPhase {
  public static final int Began = 1, Moved = 2, Ended = 3;

  private TouchPhase() { /* constants only */ }
}
