package com.talvotor.musicstudio3;

import android.view.KeyEvent;
import android.widget.TextView;

/** The keyboard's Done on the popup EditText: the name is taken and the keyboard hidden. */
final class EditorActionHandler implements TextView.OnEditorActionListener {
  private final PopupController popup;

  EditorActionHandler(PopupController popup) {
    this.popup = popup;
  }

  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    PopupController.hideKeyboard(view);
    if (popup.popupState == AlertType.RECORD) popup.owner.setRecordingName(PopupController.getTrimmedText(view));
    return true;
  }
}
