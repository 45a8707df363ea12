/*
 * Mutable hue, saturation and value triple, all starting at 1.
 */
package com.talvotor.musicstudio3.graphics;

public final class Hsv {
  public float value = 1.0f;             // lightness
  public float saturation = 1.0f;
  public float hue = 1.0f;               // range 0-1

  public Hsv() { /* empty HSV */ }
}
