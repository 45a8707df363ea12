package com.talvotor.musicstudio3;

import android.media.MediaPlayer;

/** Starts a file preview once its player is prepared. */
final class PreviewPreparedListener implements MediaPlayer.OnPreparedListener {
  private final ProjectBrowser browser;

  PreviewPreparedListener(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void onPrepared(MediaPlayer mp) {
    if (mp == browser.player) mp.start();
  }
}
