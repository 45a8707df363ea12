/*
 * Mutable width and height pair with copying constructors and chainable setters that return this.
 */
package com.talvotor.musicstudio3.graphics;

public final class Size {
  public float width = 0, height = 0;

  public Size() { /* empty Size */ }

  public Size(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public Size(Size size) {
    this.width = size.width;
    this.height = size.height;
  }

  /**
   * Copies the values instead of sharing the object, so later changes to 'size' do not show here.
   */
  public final Size copyFrom(Size size) { // chainable setter
    this.width = size.width;
    this.height = size.height;
    return this;
  }

  public final Size setSize(float width, float height) {
    this.width = width;
    this.height = height;
    return this;
  }

  public final Size set(float width, float height) { return setSize(width, height); }

  @Override
  public final String toString() {
    // Height is printed before width.
    return "CGSize [height=" + height + ", width=" + width + "]";
  }
}
