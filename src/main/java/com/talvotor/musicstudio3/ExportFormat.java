package com.talvotor.musicstudio3;

/** The export popup's formats, 1-based: the format list's item index is a format minus one. */
public final class ExportFormat {
  public static final int MIDI = 1, WAVE = 2, AAC = 3, ZIP = 4;

  private ExportFormat() { /* constants only */ }
}
