package com.talvotor.musicstudio3;

/** A track was removed: the list is laid out again; NOTES needs an instrument track, so it falls back to TRACKS. */
final class TrackRemovedListener implements Runnable {
  private final TracksView view;

  TrackRemovedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (view.mode == ViewMode.NOTES && view.studio.song.selectedTrack().mode != TrackType.INSTRUMENT) {
      view.setMode(ViewMode.TRACKS);
    }
    view.studio.trackListDirty = true;
    view.studio.revealSelection = true;
  }
}
