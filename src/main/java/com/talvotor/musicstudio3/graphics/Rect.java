/*
 * Mutable rectangle built from a Size and a Point origin, with copy, hit-test and centre-scaling
 * operations that use their setters.
 */
package com.talvotor.musicstudio3.graphics;

public final class Rect {
  public Size size;
  public Point origin;
  /**
   * Every constructor points this at origin, and copyFrom and setFrame write into the existing
   * objects, so the alias holds.
   */
  public final Point position;    // the same object as origin

  public Rect() {
    size = new Size();
    origin = new Point();
    position = origin;
  }

  public Rect(float x, float y, float width, float height) {
    size = new Size(width, height);
    origin = new Point(x, y);
    position = origin;
  }

  public Rect(Rect rect) {
    size = new Size(rect.size);
    origin = new Point(rect.origin);
    position = origin;
  }

  public final Rect copyFrom(Rect rect) {
    size.copyFrom(rect.size);
    origin.copyFrom(rect.origin);
    return this;
  }

  public final Rect setFrame(float x, float y, float width, float height) {
    size.setSize(width, height);
    origin.setXY(x, y);
    return this;
  }

  public final boolean contains(Point point) {
    final float px = point.x, py = point.y;
    // Comparisons are strict, so points on an edge count as outside.
    return px > origin.x && px < (origin.x + size.width)
           && py > origin.y && py < (origin.y + size.height);
  }

  public final Rect scaledAroundCenter(float value) {
    // Keeps the centre fixed, e.g. a 100x50 rect at (0, 0) with 0.5 gives 50x25 at (25, 12.5).
    return new Rect(origin.x + 0.5f * size.width * (1 - value),
                    origin.y + 0.5f * size.height * (1 - value),
                    size.width * value,
                    size.height * value);
  }

  public final Rect set(Rect rect) { return copyFrom(rect); }

  public final Rect scaled(float value) { return scaledAroundCenter(value); }

  @Override
  public final String toString() {
    return "CGRect [x=" + origin.x + ", y=" + origin.y + ", height=" + size.height + ", width=" + size.width + "]";
  }
}
