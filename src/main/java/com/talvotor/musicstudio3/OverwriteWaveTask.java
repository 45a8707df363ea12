package com.talvotor.musicstudio3;

/** Exports a WAV mixdown of the song over the existing file, after EXPORT_OVERWRITE (SongExporter). */
final class OverwriteWaveTask implements Runnable {
  private final PopupController popup;

  OverwriteWaveTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportWave(popup);
  }
}
