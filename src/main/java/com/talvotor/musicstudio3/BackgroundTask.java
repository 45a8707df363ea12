package com.talvotor.musicstudio3;

/** Runs the job confirmed in a BACKGROUND_TASK popup; AppModel.taskRunning is set until it ends. */
final class BackgroundTask implements Runnable {
  private final PopupController popup;

  BackgroundTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    try {
      final Runnable action = popup.owner.pendingAction;
      popup.owner.pendingAction = null;
      if (action != null) action.run();
    } finally {
      popup.owner.taskRunning = false;
    }
  }
}
