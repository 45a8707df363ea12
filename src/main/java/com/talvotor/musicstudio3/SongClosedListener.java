package com.talvotor.musicstudio3;

/** The song was closed, or the note editor's idle drag asks for the tracks: the tracks screen leaves NOTES and BARS for TRACKS. */
final class SongClosedListener implements Runnable {
  private final TracksView view;

  SongClosedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.setMode(ViewMode.TRACKS);
    view.studio.trackListDirty = true;
  }
}
