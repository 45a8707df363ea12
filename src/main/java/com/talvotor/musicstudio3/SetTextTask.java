package com.talvotor.musicstudio3;

import android.widget.TextView;

/** Writes a text into a view on the UI thread. */
final class SetTextTask implements Runnable {
  private final TextView view;
  private final String text;

  SetTextTask(PopupController popup, TextView view, String text) {
    this.view = view;
    this.text = text;
  }

  public void run() {
    if (view != null) view.setText(text);
  }
}
