package com.talvotor.musicstudio3;

import android.media.MediaPlayer;

/** Releases a file preview's player when it has played to the end: no preview runs then. */
final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
  private final ProjectBrowser browser;

  PreviewCompletionListener(ProjectBrowser browser) {
    this.browser = browser;
  }

  public void onCompletion(MediaPlayer mp) {
    mp.release();
    if (mp == browser.player) browser.player = null;
  }
}
