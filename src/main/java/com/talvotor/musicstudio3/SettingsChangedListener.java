package com.talvotor.musicstudio3;

/** The settings changed (animations, smooth playhead): the ruler, playhead and list redraw. */
final class SettingsChangedListener implements Runnable {
  private final TracksView view;

  SettingsChangedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.studio.rulerDirty = true;
    view.studio.playheadDirty = true;
    view.studio.trackListDirty = true;
  }
}
