package com.talvotor.musicstudio3;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talvotor.musicstudio3.graphics.Rect;

/** Places the popup EditText over the text field of SAVE_SONG / SAVE_SAMPLE (PopupController.popupOffset). */
class PlaceEditTextTask implements Runnable {
  private final PopupController popup;

  PlaceEditTextTask(PopupController popup) {
    this.popup = popup;
  }

  public void run() {
    final EditText text = popup.getPopupEditText();
    final Rect r = popup.popupOffset;
    if (text == null || r == null) return;
    // The rect is y-up from the bottom of the surface; the view's margins count from the top
    final int height = Math.round(popup.owner.layoutScale.size.height);
    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(r.size.width), Math.round(r.size.height));
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.leftMargin = Math.round(r.origin.x);
    params.topMargin = height - Math.round(r.origin.y + r.size.height);
    text.setLayoutParams(params);
  }
}
