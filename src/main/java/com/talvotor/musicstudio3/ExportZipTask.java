package com.talvotor.musicstudio3;

/** Exports the file as a ZIP with the files it refers to (SongExporter); an existing file is asked about first. */
final class ExportZipTask implements Runnable {
  private final PopupController popup;

  ExportZipTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.exportZip(popup);
  }
}
