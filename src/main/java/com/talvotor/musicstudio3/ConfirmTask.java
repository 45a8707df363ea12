package com.talvotor.musicstudio3;

/** Runs the action confirmed in a CONFIRM_TASK popup (AppModel.pendingAction) on its thread. */
final class ConfirmTask implements Runnable {
  private final PopupController popup;

  ConfirmTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    final Runnable action = popup.owner.pendingAction;
    popup.owner.pendingAction = null;
    if (action != null) action.run();
  }
}
