package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;

/** One finger on the screen, in y-up surface pixels with the origin at the lower left. */
public final class TouchEvent {
  public int id;
  public final Point start = new Point();
  public final Point position = new Point();
  public final Point previous = new Point();
  public boolean moved;
  public long downTime;

  // SetupScreen: the latest point under the name end
  public final Point end = position;
  // Keyboard: the key id the finger plays (0 none), and whether it began, moved or ended
  public int key;
  public int phase;
  // Tracks (TracksView): the axis of the first move past the slop, kept for the gesture
  public boolean horizontal, vertical;
  public final TouchEvent event = this;

  // EffectsPanel: another name of the position
  public final Point current = position;
  // PopupController: the finger stayed down past the hold time (set by PopupTouch)
  // PianoRollEditor: other names of the start and the previous position; held: down for half a
  // second or more without moving
  public final Point downPosition = start, previousPosition = previous;
  public boolean held;
}
