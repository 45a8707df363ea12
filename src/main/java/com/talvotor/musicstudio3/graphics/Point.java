/*
 * Mutable 2D float point with copying constructors and setters that return this, so calls can
 * chain.
 */
package com.talvotor.musicstudio3.graphics;

public final class Point {
  public float x = 0, y = 0;

  public Point() { /* empty Point */ }

  public Point(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public Point(Point point) {
    this.x = point.x;
    this.y = point.y;
  }

  public final Point copyFrom(Point point) { // chainable setter
    this.x = point.x;
    this.y = point.y;
    return this;
  }

  public final Point setXY(float x, float y) {  // chainable setter
    this.x = x;
    this.y = y;
    return this;
  }

  /**
   * Both set() overloads are other names for setXY and copyFrom.
   */
  public final Point set(float x, float y) { return setXY(x, y); }

  public final Point set(Point point) { return copyFrom(point); }

  @Override
  public final String toString() {
    // The printed prefix is CGPoint, not Point.
    return "CGPoint [x=" + x + ", y=" + y + "]";
  }
}
