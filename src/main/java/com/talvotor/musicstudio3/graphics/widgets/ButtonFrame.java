package com.talvotor.musicstudio3.graphics.widgets;

/**
 * Button frames, 1-based: a frame index is the constant minus one, an addFrame slot the constant
 * itself. ACTIVE, SELECTED and CHECKED share the second frame, INACTIVE the third.
 */
public final class ButtonFrame {
  public static final int NORMAL = 1;
  public static final int PRESSED = 2;
  public static final int ACTIVE = 2;
  public static final int SELECTED = 2;
  public static final int CHECKED = 2;
  public static final int DISABLED = 3;
  public static final int INACTIVE = 3;

  private ButtonFrame() { /* constants only */ }
}
