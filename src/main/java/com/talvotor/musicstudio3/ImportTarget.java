package com.talvotor.musicstudio3;

/** What an audio import (AppModel.importSource) is for: AppModel.importType. */
public final class ImportTarget {
  public static final int AUDIO_FILE = 1;

  private ImportTarget() { /* constants only */ }
}
