package com.talvotor.musicstudio3;

/** A track was added: the list is laid out again and shows the selected row. */
final class TrackAddedListener implements Runnable {
  private final TracksView view;

  TrackAddedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.studio.trackListDirty = true;
    view.studio.revealSelection = true;
  }
}
