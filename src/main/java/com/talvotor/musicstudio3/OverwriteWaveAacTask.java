package com.talvotor.musicstudio3;

/** Exports the WAV file as AAC over the existing file, after EXPORT_OVERWRITE (SongExporter). */
final class OverwriteWaveAacTask implements Runnable {
  private final PopupController popup;

  OverwriteWaveAacTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportWaveAac(popup);
  }
}
