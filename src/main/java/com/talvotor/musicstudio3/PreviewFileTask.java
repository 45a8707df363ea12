package com.talvotor.musicstudio3;

import java.io.File;

/** Plays an audio file of the import list as a preview. */
final class PreviewFileTask implements Runnable {
  private final PopupController popup;
  private final File file;

  PreviewFileTask(PopupController popup, File file) {
    this.popup = popup;
    this.file = file;
  }

  public void run() {
    popup.playAudioFile(file);
  }
}
