package com.talvotor.musicstudio3.Xound;

/**
 * File type codes stored in instrument files (1-based; files store code - 1).
 */
public final class FileTypeCodes {
  public static final int WAV = 1;
  public static final int INSTR = 2;

  private FileTypeCodes() {
  }

  public static int[] values() {
    return new int[] {WAV, INSTR};
  }
}
