package com.talvotor.musicstudio3.graphics.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;

/**
 * Text drawn with a Font's Paint into a bitmap texture. Without a set size the label takes the
 * size of its text; with one, the text is placed in it by textAlign.
 */
public class Label extends Sprite {
  public String text = "";
  public Font font;
  public Color textColor = new Color();
  public Paint.Align textAlign = Paint.Align.LEFT;
  public boolean multiline;
  private boolean fixedSize;
  private Texture texture;
  private boolean textDirty = true;

  public Label(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer, Font font) {
    super(clock, bufferTracker);
    this.renderer = renderer;
    this.font = font;
  }

  public void setText(CharSequence text) {
    final String value = text == null ? "" : text.toString();
    if (value.equals(this.text)) return;
    this.text = value;
    textDirty = true;
    if (!fixedSize) measure();
  }

  public void setTextColor(Color color) {
    textColor.copyFrom(color);
  }

  @Override
  public void setColor(Color color) {
    setTextColor(color);
  }

  @Override
  public void setSize(com.talvotor.musicstudio3.graphics.Size size) {
    fixedSize = true;
    textDirty = true;
    super.setSize(size);
  }

  private String[] lines() {
    return multiline ? text.split("\n") : new String[] {text};
  }

  private void measure() {
    float width = 0;
    final String[] lines = lines();
    for (String line : lines) width = Math.max(width, font.measure(line));
    size.setSize((float)Math.ceil(width), font.lineHeight * lines.length);
  }

  // Redraws the text bitmap if the text or size changed
  public void refresh() {
    if (!textDirty) return;
    textDirty = false;
    final int w = Math.max(1, (int)Math.ceil(size.width));
    final int h = Math.max(1, (int)Math.ceil(size.height));
    final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(font.paint);
    paint.setTextAlign(textAlign);
    final float x = textAlign == Paint.Align.LEFT ? padding : textAlign == Paint.Align.CENTER ? w / 2f : w - padding;
    final Paint.FontMetrics metrics = paint.getFontMetrics();
    final String[] lines = lines();
    float y = (h - font.lineHeight * lines.length) / 2 - metrics.ascent;
    for (String line : lines) {
      canvas.drawText(line, x, y, paint);
      y += font.lineHeight;
    }
    if (texture == null) texture = new Texture("label", bitmap);
    else texture.setBitmap(bitmap);
  }

  // Draws the label now, in the current GL transform
  public void render() {
    refresh();
    if (text.isEmpty()) return;
    final Rect bounds = getBounds();
    Painter.setColorAlpha(textColor, opacity());
    renderer.drawTexture(texture, bounds);
    GLES11.glColor4f(1, 1, 1, 1);
  }

  @Override
  public void draw() {
    GLES11.glPushMatrix();
    turn(getBounds());
    render();
    GLES11.glPopMatrix();
  }

  @Override
  public void release() {
    if (texture != null) texture.release();
    texture = null;
    textDirty = true;
  }

  // ProjectBrowser
  public float textScale = 1;

  // SetupScreen: text alignment and text size (a font of that size)
  public void setAlign(Paint.Align align) {
    textAlign = align;
    textDirty = true;
  }

  public void setTextSize(float textSize) {
    font = new Font(font.bufferTracker, font.name, Math.round(textSize));
    textDirty = true;
    if (!fixedSize) measure();
  }
  // KeyboardScreen, WaveformRulerLayout: layout hints kept with the label
  public float lineSpacing;
  public boolean autoShrink, ellipsize;
  // PopupController: the LCD digits' height, a title that shrinks to its width, wrapped lines
  public float textSize;
  public boolean shrinkToFit;
  public boolean wordWrap;
  // MixerControls: extra space between letters (0 = the font's own)
  public float spacing;
  // PianoRollEditor: the inset of left- or right-aligned text from its edge, in pixels
  public float padding;
}
