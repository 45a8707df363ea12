package com.talvotor.musicstudio3;

/** Button styles, one-based: addButton takes the style minus one. */
public final class ButtonStyle {
  public static final int PLAIN = 1, TEXT = 2;

  private ButtonStyle() { /* constants only */ }
}
