package com.talvotor.musicstudio3;

/** Exports the WAV file as AAC (SongExporter); an existing file is asked about first. */
final class ExportWaveAacTask implements Runnable {
  private final PopupController popup;

  ExportWaveAacTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportWaveAac(popup);
  }
}
