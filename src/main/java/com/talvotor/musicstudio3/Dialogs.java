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
  // PopupController: counts the shows, so AppModel sees each change
  public int serial;

  // PopupController: progress of the running job (0..1), the note-length popup's choices, and the
  // flags a Cancel sets for the job that runs behind a progress popup
  public volatile float progress;
  public int noteLength = 4;
  public boolean dotted, triplet, quantize, softQuantize;
  public volatile boolean abortRequested, stopRequested, cancelled, keepPlaying;

  public synchronized void show(int type, String title, String message) {
    if (type != this.type && type != AlertType.NONE) {
      progress = 0;
      abortRequested = false;
      stopRequested = false;
      cancelled = false;
    }
    this.type = type;
    serial++;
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

  public void setProgress(float progress) {
    this.progress = progress;
    needsUpdate = true;
  }

  // A track or sample loading reports its progress the same way
  public void setLoadingProgress(float progress) {
    setProgress(progress);
  }

  // PianoRollEditor, TrackEditMenu: the popup showing
  public synchronized int current() {
    return type;
  }

  // TracksView: the popups open now, none or the one showing
  public final java.util.List<Integer> open = new java.util.AbstractList<Integer>() {
    @Override public Integer get(int index) {
      if (index != 0 || size() == 0) throw new IndexOutOfBoundsException();
      return getType();
    }
    @Override public int size() { return getType() == AlertType.NONE ? 0 : 1; }
  };
}
