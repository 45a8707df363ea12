package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;

/** PianoRollEditor's names of the EnumUtils lookups. */
final class Dimens {
  private Dimens() { /* lookups only */ }

  static Size size(DimenIds id) { return EnumUtils.size(id); }

  static Point position(DimenIds id) { return EnumUtils.position(id); }

  static Rect rect(DimenIds id) { return EnumUtils.getRect(id); }

  static float value(DimenIds id) { return EnumUtils.getDimension(id); }
}
