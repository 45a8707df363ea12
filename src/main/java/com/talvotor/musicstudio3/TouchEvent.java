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
  // Tracks (TracksView): the axis of the first move past the slop, kept for the gesture
  public boolean horizontal, vertical;
  public final TouchEvent event = this;
}
