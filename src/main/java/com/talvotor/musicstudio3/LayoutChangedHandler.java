package com.talvotor.musicstudio3;

/** The screen layout changed (Events.LAYOUT_CHANGED): an open popup is laid out again. */
final class LayoutChangedHandler implements Runnable {
  private final PopupController popup;

  LayoutChangedHandler(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    if (popup.active) popup.onPopupStateChanged(false);
  }
}
