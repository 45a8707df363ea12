package com.talvotor.musicstudio3.graphics;

/**
 * Which point of a sprite its position names. Coordinates are y-up, so TOP is the low-y edge: a
 * sprite aligned TOP_LEFT at (0, 0) spans 0..width and 0..height.
 */
public enum Alignment {
  TOP_LEFT(0, 0), TOP_CENTER(0.5f, 0), TOP_RIGHT(1, 0),
  CENTER_LEFT(0, 0.5f), CENTER(0.5f, 0.5f), MIDDLE(0.5f, 0.5f),
  BOTTOM_LEFT(0, 1), BOTTOM_CENTER(0.5f, 1), BOTTOM_RIGHT(1, 1),
  LEFT(0, 0), RIGHT(1, 0);

  /** Share of the width and height that lies left of and below the position. */
  public final float fx, fy;

  Alignment(float fx, float fy) {
    this.fx = fx;
    this.fy = fy;
  }
}
