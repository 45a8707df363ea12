package com.talvotor.musicstudio3;

/** An edit finished (Events.EDIT_FINISHED): the popup refreshes its widgets. */
final class EditFinishedHandler implements Runnable {
  private final PopupController popup;

  EditFinishedHandler(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    popup.pending = false;
    popup.owner.dialogs.needsUpdate = true;
  }
}
