package com.talvotor.musicstudio3;

/** Exports an AAC mixdown of the song (SongExporter); an existing file is asked about first. */
final class ExportSongAacTask implements Runnable {
  private final PopupController popup;

  ExportSongAacTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportSongAac(popup);
  }
}
