package com.talvotor.musicstudio3;

/** The selected track changed: the list shows its row and the minimap redraws. */
final class SelectionChangedListener implements Runnable {
  private final TracksView view;

  SelectionChangedListener(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.studio.revealSelection = true;
    view.studio.trackListDirty = true;
    view.minimapDirty = true;
  }
}
