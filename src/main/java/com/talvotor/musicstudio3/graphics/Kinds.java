package com.talvotor.musicstudio3.graphics;

/** Kinds of animation, stored in Motion.type. */
public final class Kinds {
  public static final int DEFAULT = 0;
  public static final int FADE_IN = 1;
  public static final int FADE_OUT = 2;
  public static final int SLIDE = 3;

  private Kinds() { /* constants only */ }
}
