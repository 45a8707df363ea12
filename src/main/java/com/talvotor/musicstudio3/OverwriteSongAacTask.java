package com.talvotor.musicstudio3;

/** Exports an AAC mixdown of the song over the existing file, after EXPORT_OVERWRITE (SongExporter). */
final class OverwriteSongAacTask implements Runnable {
  private final PopupController popup;

  OverwriteSongAacTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportSongAac(popup);
  }
}
