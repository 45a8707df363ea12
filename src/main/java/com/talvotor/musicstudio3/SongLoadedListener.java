package com.talvotor.musicstudio3;

/** A song was loaded: the tracks screen starts again in TRACKS mode on a reset ruler. */
final class SongLoadedListener implements Runnable {
  private final TracksView view;

  SongLoadedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.setMode(ViewMode.TRACKS);
    view.studio.resetRuler = true;
    view.studio.trackListDirty = true;
    view.minimapDirty = true;
  }
}
