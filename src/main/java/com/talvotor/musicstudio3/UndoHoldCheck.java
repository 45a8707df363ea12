package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Clock;

/**
 * Posted when the undo button goes down. If the button is still held after 0.9 s (a tap-release
 * or sliding off zeroes undoPressTime), the undo list opens instead of a single undo.
 */
final class UndoHoldCheck implements Runnable {
  private final TracksView view;

  UndoHoldCheck(TracksView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (view.undoPressTime == 0L || Clock.elapsedSeconds(view.undoPressTime) < 0.9F) return;
    view.undoPressTime = 0L;
    final AppModel studio = view.studio;
    final int undos = studio.undoCount(), redos = studio.redoCount();
    if (undos == 0 && redos == 0) return;
    studio.dialogs.show(undos == 0 ? AlertType.REDO_ONLY : redos == 0 ? AlertType.UNDO_ONLY : AlertType.UNDO_REDO, "Undo",
        String.format(java.util.Locale.US, "Changes to undo: %d, to redo: %d", undos, redos));
  }
}
