package com.talvotor.musicstudio3;

/** Exports a WAV mixdown of the song (SongExporter); an existing file is asked about first. */
final class ExportWaveTask implements Runnable {
  private final PopupController popup;

  ExportWaveTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportWave(popup);
  }
}
