package com.talvotor.musicstudio3.graphics.render;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.talvotor.musicstudio3.graphics.BufferTracker;

/**
 * A font registered with Painter.addLabel(name, family). The family is the text height in pixels;
 * "lcdFont" is drawn monospaced. Labels render their text with this font's Paint.
 */
public final class Font {
  public final String name;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public float lineHeight;
  public BufferTracker bufferTracker;

  public Font(BufferTracker bufferTracker, String name, int family) {
    this.bufferTracker = bufferTracker;
    this.name = name;
    paint.setTypeface("lcdFont".equals(name) ? Typeface.MONOSPACE : Typeface.DEFAULT);
    paint.setTextSize(family);
    paint.setColor(0xffffffff);
    final Paint.FontMetrics metrics = paint.getFontMetrics();
    lineHeight = Math.max(family, metrics.descent - metrics.ascent);
  }

  public float measure(String text) {
    return paint.measureText(text);
  }
}
