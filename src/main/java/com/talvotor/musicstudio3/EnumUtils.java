package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;

/** Answers the layout lookups of DimenIds, scaled from the base screen to the surface. */
public final class EnumUtils {
  public static final float BASE_WIDTH = 1280, BASE_HEIGHT = 752;
  public static float scale = 1;

  private EnumUtils() { /* static lookups */ }

  // Sets the scale for a surface of the given size
  public static void setSurfaceSize(float width, float height) {
    scale = Math.min(width / BASE_WIDTH, height / BASE_HEIGHT);
  }

  public static float getDimension(DimenIds id) {
    return id.values[0] * scale;
  }

  public static Point position(DimenIds id) {
    return new Point(id.values[0] * scale, id.values[1] * scale);
  }

  // The last two values, as width and height
  public static Size size(DimenIds id) {
    final float[] v = id.values;
    return new Size(v[v.length - 2] * scale, v[v.length - 1] * scale);
  }

  public static Rect getRect(DimenIds id) {
    final float[] v = id.values;
    return new Rect(v[0] * scale, v[1] * scale, v[2] * scale, v[3] * scale);
  }

  // ProjectBrowser: where the base screen starts on the surface: the layout is scaled from the
  // lower left corner
  public static Point getScreenOffset() { return new Point(0, 0); }

  // EffectsPanel
  public static float dimension(DimenIds id) { return getDimension(id); }
  public static Rect rect(DimenIds id) { return getRect(id); }

  // SetupScreen
  public static Point pointOf(DimenIds id) { return position(id); }
  public static Size sizeOf(DimenIds id) { return size(id); }
  public static Rect rectOf(DimenIds id) { return getRect(id); }
  public static float floatOf(DimenIds id) { return getDimension(id); }
  // KeyboardScreen and WaveformRulerLayout: their names of these lookups
  public static Point positionOf(DimenIds id) { return position(id); }
  public static Point point(DimenIds id) { return position(id); }
  public static Rect frameOf(DimenIds id) { return getRect(id); }
  public static float dimenValue(DimenIds id) { return getDimension(id); }
  public static float dimen(DimenIds id) { return getDimension(id); }
  // Other names of these lookups (MixerControls, TrackEditMenu)
  public static Size getSize(DimenIds id) { return size(id); }

  public static Point getPosition(DimenIds id) { return position(id); }

  // TrackList's names: a row's dimension and the rect of a part within a row
  public static float getDimen(DimenIds id) { return getDimension(id); }

  public static Rect getStyle(DimenIds id) { return getRect(id); }

  // PopupController: the app draws over the whole surface, so no status bar is laid out
  public static Size statusBarSize() { return new Size(0, 0); }
  // InstrumentsTab: the base screen at the surface's scale
  public static Size screenSize() { return new Size(BASE_WIDTH * scale, BASE_HEIGHT * scale); }
}
