package com.talvotor.musicstudio3;

/** An edit began (Events.EDIT_STARTED): the popup notes when, until it finishes. */
final class EditStartedHandler implements Runnable {
  private final PopupController popup;

  EditStartedHandler(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    popup.pending = true;
    popup.startTime = System.currentTimeMillis();
  }
}
