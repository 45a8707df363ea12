package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;

/** TracksView's names of the EnumUtils lookups, and the text button style index. */
final class Layout {
  static final int TEXT_BUTTON = 1;
  // SetupScreen: push button and checkbox styles
  static final int BUTTON = 1, CHECKBOX = 2;

  private Layout() { /* lookups only */ }

  static float dim(DimenIds id) { return EnumUtils.getDimension(id); }

  static Point point(DimenIds id) { return EnumUtils.position(id); }

  static Size size(DimenIds id) { return EnumUtils.size(id); }

  static Rect rect(DimenIds id) { return EnumUtils.getRect(id); }
}
