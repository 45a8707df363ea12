package com.talvotor.musicstudio3;

import java.io.File;

/** Imports a WAV file the engine opens as it is (SongExporter.importAudio). */
final class ImportWaveTask implements Runnable {
  private final PopupController popup;
  private final File file;

  ImportWaveTask(PopupController popup, File file) {
    this.popup = popup;
    this.file = file;
  }

  public void run() {
    SongExporter.importAudio(popup, file, false);
  }
}
