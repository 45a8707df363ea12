package com.talvotor.musicstudio3.graphics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES11;
import android.os.Environment;
import android.os.StatFs;

import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.widgets.Group;
import com.talvotor.musicstudio3.graphics.scene.ZOrderComparator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the clock, canvas and z-sorted layer list for one drawing surface, plus colour and system
 * helpers.
 */
public final class Painter {
  public static final Color BLACK = colorFromHex(0x000000),
    WHITE = colorFromHex(0xffffff);
  private static Charset UTF8 = Charset.forName("UTF-8");

  public String title;
  public Size size;
  public float scale;
  public Point origin;
  public Clock clock;
  public ArrayList layers = new ArrayList();       // nodes sorted by z-order
  public BatchRenderer canvas;
  public BufferTracker bufferTracker;
  private ArrayList labels = new ArrayList();      // labels created by addLabel()
  public AtomicBoolean dirty = new AtomicBoolean(false);  // set while the layer list is changed
  public boolean enabled;
  public final Size screenSize, gridSize;                        // the same object as size
  public final BatchRenderer renderer, textures, atlas; // the same object as canvas

  public Painter(Resources resources, BufferTracker bufferTracker, Rect rect, float scale,
                 String icc, String scheme) {

    this.bufferTracker = bufferTracker;
    this.scale = scale;
    // Copies of the rect's parts, so later changes to 'rect' do not move the painter.
    this.size = new Size(rect.size);
    this.origin = new Point(rect.origin);
    this.title = icc;

    // Create engine clock
    this.clock = new Clock();
    // The clock shares this Size object, so changes to the painter's size are seen by the clock.
    this.clock.bounds = size;

    // Create canvas
    this.canvas = new BatchRenderer(bufferTracker, resources);
    this.canvas.title = icc;
    this.canvas.scheme = scheme;
    this.screenSize = this.gridSize = size;
    this.renderer = this.textures = this.atlas = canvas;
  }

  // Creates a layer with the given z-order and adds it to the sorted layer list
  public final Group addNode(int zOrder) {
    // The flag stays set from the add until the sort completes.
    setDirty(true);

    final Group node = new Group(clock, bufferTracker, canvas);
    node.zOrder = zOrder;
    node.setSize(size);

    // Add node and re-sort layers
    layers.add(node);
    // The list is re-sorted on every add, so layers stay ordered by ZOrderComparator.
    Collections.sort(layers, new ZOrderComparator());
    setDirty(false);
    return node;
  }

  public final Group addGroup(int zOrder) { return addNode(zOrder); }

  public final Group addLayer(int zOrder) { return addNode(zOrder); }

  public static Color color(int value) { return colorFromHex(value); }

  public static Color rgb(int value) { return colorFromHex(value); }

  public static Color fromRgb(int value) { return colorFromHex(value); }

  // Create a Color from a (hex) integer
  public static Color colorFromHex(int value) {
    final Color c = new Color();
    // Only the low 24 bits are used. Example: 0xff8000 gives red 1.0, green 128/255 ≈ 0.502, blue
    // 0.
    c.red = ((value >> 16) & 0xff) / 255f;
    c.green = ((value >> 8) & 0xff) / 255f;
    c.blue = ((value >> 0) & 0xff) / 255f;
    return c;
  }

  // Note: wraps the hue of 'hsv' into 0..1 in place
  public static Color hsvToRgb(Hsv hsv) {
    final Color out = new Color();

    if (hsv.saturation <= 0.0f) {
      // Achromatic (grey)
      out.red = out.green = out.blue = hsv.value;
    } else {
      // Example: hue 0, saturation 1, value 0.5 give c2 = 1 and c1 = 0, and the result is pure red
      // (1, 0, 0).
      final float c2 = (hsv.value < 0.5f ? hsv.value * (1.0f + hsv.saturation)
                                         : hsv.value + hsv.saturation - hsv.value * hsv.saturation);
      final float c1 = 2.0f * hsv.value - c2;
      while (hsv.hue > 1.0f) hsv.hue -= 1.0f;
      while (hsv.hue < 0.0f) hsv.hue += 1.0f;
      final float h3 = hsv.hue + 1.0f / 3.0f;
      final float h2 = hsv.hue;
      final float h1 = hsv.hue - 1.0f / 3.0f;
      final float[] h = {h3, h2, h1};
      for (int i = 0; i < 3; i++) {
        if (h[i] < 0.0f)      h[i] += 1.0f;
        else if (h[i] > 1.0f) h[i] -= 1.0f;
        // Piecewise ramp per channel: rising below 1/6, c2 up to 1/2, falling to 2/3, then c1.
        if (6.0f * h[i] < 1.0f)      h[i] = c1 + (c2 - c1) * 6.0f * h[i];
        else if (2.0f * h[i] < 1.0f) h[i] = c2;
        else if (3.0f * h[i] < 2.0f) h[i] = c1 + (c2 - c1) * ((2.0f / 3.0f) - h[i]) * 6.0f;
        else                         h[i] = c1;
      }
      out.red = h[0];
      out.green = h[1];
      out.blue = h[2];
    }
    return out;
  }

  /**
   * Inputs are clamped to 0..1, and 'value' is the mean of max and min. Example: (1, 0, 0) gives
   * hue 0, saturation 1, value 0.5.
   */
  public static Hsv rgbToHsv(Color rgb) {
    final Hsv out = new Hsv();

    float r = MathUtils.clamp(0.0f, rgb.red, 1.0f);
    float g = MathUtils.clamp(0.0f, rgb.green, 1.0f);
    float b = MathUtils.clamp(0.0f, rgb.blue, 1.0f);
    final float maxRgb = MathUtils.max(r, g, b);
    final float minRgb = MathUtils.min(r, g, b);

    float h;
    float s;
    float v;

    final float sum = maxRgb + minRgb;
    v = 0.5f * sum;

    if (maxRgb == minRgb) {
      // Achromatic (grey)
      s = 0;
    } else if (v < 0.5f) {
      s = (maxRgb - minRgb) / sum;
    } else {
      s = (maxRgb - minRgb) / (2.0f - maxRgb - minRgb);
    }

    // Hue
    if (maxRgb == minRgb) {
      h = 0;
    } else if (r == maxRgb) {
      h = (g - b) / (maxRgb - minRgb);
    } else if (g == maxRgb) {
      h = 2.0f + (b - r) / (maxRgb - minRgb);
    } else if (b == maxRgb) {
      h = 4.0f + (r - g) / (maxRgb - minRgb);
    } else {
      h = 0;
    }

    h /= 6.0f;
    // After dividing by 6, hue lies in -1/6..5/6, so only the negative wrap can apply.
    if (h > 1.0f) h -= 1.0f;
    else if (h < 0.0f) h += 1.0f;

    out.hue = h;
    out.saturation = s;
    out.value = v;
    return out;
  }

  public static void setColorAlpha(Color color, float alpha) {
    // RGB is premultiplied by alpha. Like setColor(), this needs a current GL context on the
    // calling thread.
    GLES11.glColor4f(color.red * alpha, color.green * alpha, color.blue * alpha, alpha);
  }

  public static void setColor(Color color) {
    GLES11.glColor4f(color.red, color.green, color.blue, 1.0f);
  }

  // Sets the flag marking that the layer list is being changed
  public final void setDirty(boolean flag) {
    dirty.set(flag);
  }

  // Creates a label and registers it
  public final Font addLabel(String caption, int family) {
    final Font font = new Font(bufferTracker, caption, family);
    labels.add(font);
    return font;
  }

  // Return a label with given name
  public final Font findLabel(String caption) {
    // Compares against each Font's name field and returns the first match, or null.
    final int len = labels.size();
    for (int i = 0; i < len; i++) {
      final Font test = (Font)labels.get(i);
      if (test.name.equals(caption)) return test;
    }
    return null;
  }

  public final Font getFont(String caption) { return findLabel(caption); }

  public final Font font(String caption) { return findLabel(caption); }

  public final Font findFont(String caption) { return findLabel(caption); }

  // Return the amount of space available on external storage, in bytes
  public static long getAvailableStorage() {
    final StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // The cast to long comes before multiplying so large volumes don't overflow int.
    return (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
  }

  // Return the remaining system memory, in Megabytes
  public static float getAvailableMemory(Context context) {
    final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    // 1048576 = 1024 * 1024 bytes per megabyte.
    return memoryInfo.availMem / 1048576f;
  }

  // KeyboardScreen: another name of hsvToRgb; 'surface.changed' is set while a new surface size
  // is laid out (AppModel sets it in onSurfaceChanged and clears it after the next frame)
  public static Color colorFromHsv(Hsv hsv) { return hsvToRgb(hsv); }

  public final Surface surface = new Surface();

  public static final class Surface {
    public boolean changed;
  }
  // EffectsPanel: colours of the slider scale captions and of the knob option captions
  public static final Color SCALE_COLOR = colorFromHex(0x9AA8B4), OPTION_COLOR = colorFromHex(0xC8D8E4);
  // TracksView: the colour of plain text and of text on light buttons and shades, and other names
  // of the HSV conversions
  public static final Color textColor = colorFromHex(0xDCDCDC), shadeColor = colorFromHex(0x2C3F4C);
  public static Hsv toHsv(Color color) { return rgbToHsv(color); }
  public static Color fromHsv(Hsv hsv) { return hsvToRgb(hsv); }
}
