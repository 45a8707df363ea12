package com.talvotor.musicstudio3;

/** The surface changed size: the screen is laid out again (the zoom menu and editors follow studio.relayout). */
final class ResizedListener implements Runnable {
  private final TracksView view;

  ResizedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.studio.rulerDirty = true;
    view.studio.trackListDirty = true;
    view.minimapDirty = true;
  }
}
