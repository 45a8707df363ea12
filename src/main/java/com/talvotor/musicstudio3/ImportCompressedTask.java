package com.talvotor.musicstudio3;

/** Imports AppModel.importSource, an MP3 or M4A file, decoded to WAV (SongExporter.importAudio). */
final class ImportCompressedTask implements Runnable {
  private final PopupController popup;

  ImportCompressedTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.importAudio(popup, popup.owner.importSource, true);
  }
}
