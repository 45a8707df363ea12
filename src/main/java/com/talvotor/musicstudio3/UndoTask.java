package com.talvotor.musicstudio3;

/**
 * A slow undo, run on its own thread (TracksView.undo). The view keeps the range it showed before
 * the undo, within the restored song's length.
 */
final class UndoTask implements Runnable {
  private final TracksView view;

  UndoTask(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    final AppModel studio = view.studio;
    synchronized (studio.lock) {
      studio.undo();
      final long length = studio.song.length;
      view.ruler.targetEnd = Math.min(view.undoViewEnd, length);
      view.ruler.targetStart = Math.min(view.undoViewStart, view.ruler.targetEnd);
    }
    studio.rulerDirty = true;
    studio.trackListDirty = true;
    studio.dirtyScreens[Screen.TRACKS - 1] = true;
  }
}
