/*
 * Holds an RGB colour as three floats, white by default, copied channel by channel.
 */
package com.talvotor.musicstudio3.graphics;

public final class Color {
  public float red = 1, green = 1, blue = 1;

  public Color() { /* empty Color */ }

  public Color(float red, float green, float blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public Color(Color color) {
    this.red = color.red;
    this.green = color.green;
    this.blue = color.blue;
  }

  public final void copyFrom(Color color) {
    this.red = color.red;
    this.green = color.green;
    this.blue = color.blue;
  }
}
