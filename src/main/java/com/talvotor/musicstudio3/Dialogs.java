package com.talvotor.musicstudio3;

/**
 * The popup that is showing (an AlertType) with its title and message; PopupController shows and
 * places the matching widgets when it changes.
 */
public final class Dialogs {
  private int type = AlertType.NONE;
  private String title = "";
  private String message = "";
  public boolean needsUpdate;

  public synchronized void show(int type, String title, String message) {
    this.type = type;
    this.title = title;
    this.message = message;
    needsUpdate = true;
  }

  public synchronized void dismiss() {
    show(AlertType.NONE, "", "");
  }

  public synchronized int getType() {
    return type;
  }

  public synchronized String getTitle() {
    return title;
  }

  public synchronized String getMessage() {
    return message;
  }

  // PianoRollEditor, TrackEditMenu: the popup showing
  public synchronized int current() {
    return type;
  }
}
