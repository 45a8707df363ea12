package com.talvotor.musicstudio3;

import android.media.MediaPlayer;

/** Starts a file preview once its player is prepared. */
final class PreviewPreparedListener implements MediaPlayer.OnPreparedListener {
  private final ProjectBrowser browser;

  PreviewPreparedListener(ProjectBrowser browser) {
    this.browser = browser;
  }

  // PopupController: the import list's preview
  private PopupController popup;

  PreviewPreparedListener(PopupController popup) {
    this.browser = null;
    this.popup = popup;
  }

  public void onPrepared(MediaPlayer mp) {
    if (browser != null ? mp == browser.player : mp == popup.previewPlayer) mp.start();
  }
}
