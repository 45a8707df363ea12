package com.talvotor.musicstudio3;

/** Imports AppModel.importSource converted to the engine's format (SongExporter.importAudio). */
final class ImportResampledTask implements Runnable {
  private final PopupController popup;

  ImportResampledTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    SongExporter.importAudio(popup, popup.owner.importSource, true);
  }
}
