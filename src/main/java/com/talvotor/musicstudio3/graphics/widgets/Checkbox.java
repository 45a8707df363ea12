package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.render.Texture;

/**
 * A button, toggle or checkbox: a sprite whose frames are its states (frame = ButtonFrame - 1)
 * with an optional text. A button without images is drawn as a plain box shaded by its state and
 * sized to its text (text width times textScale); a button with images shows its text right of
 * the image.
 */
public class Checkbox extends Sprite {
  private static final Color[] PLAIN = {
      new Color(0.85f, 0.85f, 0.85f), new Color(0.55f, 0.7f, 0.95f), new Color(0.45f, 0.45f, 0.45f)};

  public final int style;
  public int value;
  public boolean enabled = true;
  public float textScale = 1;
  public float anchor = 0.5f;        // text position across a plain button: 0 left … 1 right
  public String text = "";
  public Font font;
  public final Color textColor = new Color(0, 0, 0);
  private Label label;
  private boolean fixedSize;

  public Checkbox(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer, int style) {
    super(clock, bufferTracker);
    this.renderer = renderer;
    this.style = style;
  }

  public void setFont(Font font) {
    this.font = font;
    if (label != null) label.release();
    label = null;
    fitText();
  }

  public void setText(CharSequence text) {
    this.text = text == null ? "" : text.toString();
    if (label != null) label.setText(this.text);
    fitText();
  }

  public void setTextColor(Color color) {
    textColor.copyFrom(color);
  }

  @Override
  public void setColor(Color color) {
    setTextColor(color);
  }

  @Override
  public void setSize(Size size) {
    // A plain button sized before it has its text (no area yet) keeps taking its text's size
    fixedSize = size.width > 0 || size.height > 0;
    super.setSize(size);
  }

  // A plain button takes the size of its text
  private void fitText() {
    if (fixedSize || !frames.isEmpty() || font == null) return;
    size.setSize((float)Math.ceil(font.measure(text) * textScale + 2 * padding), (float)Math.ceil(font.lineHeight * 2));
  }

  public void setState(int state) {
    setFrame(state);
  }

  // Shows 'state' for 'seconds', then the current state again
  public void setState(int state, float seconds) {
    setFrame(state, seconds);
  }

  @Override
  public void setFrame(int frame) {
    super.setFrame(frame);
    state = frame;
  }

  // Puts an image at a ButtonFrame slot (1-based)
  public void addFrame(Enum image, int slot) {
    final Texture texture = renderer.getTexture(image);
    while (frames.size() < slot) frames.add(null);
    frames.set(slot - 1, texture);
    if (size.width == 0 && texture != null) size.copyFrom(texture.size);
  }

  public void setImage(Enum image, int slot) {
    addFrame(image, slot);
  }

  public void setFrame(Enum image, int slot) {
    addFrame(image, slot);
  }

  public void setValue(int value) {
    this.value = value;
  }

  @Override
  public void draw() {
    final Rect bounds = getBounds();
    final float opacity = opacity();
    if (frames.isEmpty()) {
      Painter.setColorAlpha(PLAIN[Math.max(0, Math.min(2, state))], opacity);
      renderer.fillRect(bounds);
    } else {
      super.draw();
    }
    if (text.isEmpty() || font == null) {
      GLES11.glColor4f(1, 1, 1, 1);
      return;
    }
    if (label == null) {
      label = new Label(clock, bufferTracker, renderer, font);
      label.setText(text);
    }
    label.textColor.copyFrom(textColor);
    label.alpha = opacity * (state == ButtonFrame.DISABLED - 1 && frames.isEmpty() ? 0.5f : 1);
    final float midY = bounds.origin.y + bounds.size.height / 2;
    if (frames.isEmpty()) {
      final float x = bounds.origin.x + (bounds.size.width - label.size.width) * anchor;
      label.setPosition(new Point(x, midY - label.size.height / 2));
    } else {
      label.setPosition(new Point(bounds.origin.x + bounds.size.width + font.lineHeight / 2,
          midY - label.size.height / 2));
    }
    label.render();
  }

  @Override
  public void release() {
    if (label != null) label.release();
  }

  // TracksView: room between a plain button's text and its edges, on each side
  public float padding;
}
