package com.talvotor.musicstudio3;

import android.view.View;
import android.widget.EditText;

/** Enables or disables the popup EditText on the UI thread; a disabled one hides the keyboard. */
final class EditTextEnabler implements Runnable {
  private final boolean enabled;
  private final EditText text;

  EditTextEnabler(PopupController popup, boolean enabled, EditText text) {
    this.enabled = enabled;
    this.text = text;
  }

  public void run() {
    text.setEnabled(enabled);
    text.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    if (!enabled) PopupController.hideKeyboard(text);
  }
}
