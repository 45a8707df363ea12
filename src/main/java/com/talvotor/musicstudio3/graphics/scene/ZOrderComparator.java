package com.talvotor.musicstudio3.graphics.scene;

import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.util.Comparator;

/** Orders sprites and layers by ascending z-order. */
public final class ZOrderComparator implements Comparator {
  public int compare(Object a, Object b) {
    return Integer.compare(((Sprite)a).zOrder, ((Sprite)b).zOrder);
  }
}
