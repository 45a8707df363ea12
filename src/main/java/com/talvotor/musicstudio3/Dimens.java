package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;

/** PianoRollEditor's names of the EnumUtils lookups. */
final class Dimens {
  private Dimens() { /* lookups only */ }

  static Size size(DimenIds id) { return EnumUtils.size(id); }

  static Point position(DimenIds id) { return EnumUtils.position(id); }

  // A size-only id (TOOLBAR_BUTTON) gives a rect of that size at the origin
  static Rect rect(DimenIds id) {
    if (id.values.length >= 4) return EnumUtils.getRect(id);
    final Size size = EnumUtils.size(id);
    return new Rect(0, 0, size.width, size.height);
  }

  static float value(DimenIds id) { return EnumUtils.getDimension(id); }
}
