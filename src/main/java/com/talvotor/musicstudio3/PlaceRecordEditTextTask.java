package com.talvotor.musicstudio3;

/** Places the popup EditText over the record popup's file name field (PopupController.popupOffset). */
final class PlaceRecordEditTextTask extends PlaceEditTextTask {
  PlaceRecordEditTextTask(PopupController popup) {
    super(popup);
  }
}
