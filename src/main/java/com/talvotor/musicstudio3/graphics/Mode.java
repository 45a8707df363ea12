/*
 * Two integer drawing-mode constants, with LINES and QUADS as other names for them.
 */
package com.talvotor.musicstudio3.graphics;

public final class Mode {
  public static final int MODE_ONE = 1;

  public static final int MODE_TWO = 2;

  public static final int LINES = MODE_ONE, QUADS = MODE_TWO;

  private static final int[] MODES = new int[] {MODE_ONE, MODE_TWO};

  protected Mode() { /* preventing instantiation */ }
}
