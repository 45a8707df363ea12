package com.talvotor.musicstudio3;

/**
 * Layout geometry for the base screen of 1280 x 752 pixels, y up: one value (a dimension), two
 * (a point or a size) or four (x, y, width, height). EnumUtils scales them to the surface.
 */
public enum DimenIds {
  ;

  final float[] values;

  DimenIds(float... values) {
    this.values = values;
  }
}
