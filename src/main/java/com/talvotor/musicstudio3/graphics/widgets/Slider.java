package com.talvotor.musicstudio3.graphics.widgets;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.SliderStyle;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.ui.Curve;

import android.opengl.GLES11;

import java.util.Locale;

/**
 * A handle that moves along the slider's length (bottom to top when vertical, left to right
 * otherwise) between min and max, rounded to step when step > 0. touchArea is the rect that
 * touch handlers test (touch size centred on the slider, or its bounds). A touch sets the value
 * under it (setValueAt/dragTo); after setTouchStart the value follows the finger's movement from
 * that start instead, scaled by the sensitivity.
 */
public class Slider extends Sprite {
  public float value;
  public float min = 0, max = 1, step;
  public int steps;
  public boolean vertical;
  public boolean enabled = true;
  public int display;
  public Curve curve = Curve.LINEAR;
  public SliderStyle style = SliderStyle.DEFAULT;
  public Label valueLabel;
  public String valueFormat;
  public final Rect touchArea = new Rect();
  public final Rect hitArea = touchArea;
  public final Size handleSize = new Size();
  public final Size trackSize = new Size();
  private final Size touchSize = new Size();
  private float sensitivity = 1;
  private Point touchStart;
  private float startValue;

  public Slider(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer) {
    super(clock, bufferTracker);
    this.renderer = renderer;
  }

  public void setVertical() {
    vertical = true;
  }

  public void setHandleSize(Size size) {
    handleSize.copyFrom(size);
  }

  public void setThumbSize(Size size) {
    setHandleSize(size);
  }

  public void setKnob(Size size) {
    setHandleSize(size);
  }

  public void setTrackSize(Size size) {
    trackSize.copyFrom(size);
  }

  public void setTouchSize(Size size) {
    touchSize.copyFrom(size);
    updateTouchArea();
  }

  public void setStyle(SliderStyle style) {
    this.style = style;
  }

  public void setMin(float min) {
    this.min = min;
    setValue(value);
  }

  // Slider length (in pixels) per full range in relative drags is length * sensitivity
  public void setSensitivity(float sensitivity) {
    this.sensitivity = sensitivity <= 0 ? 1 : sensitivity;
  }

  public Size getSize() {
    return size;
  }

  @Override
  public void setPosition(Point position) {
    super.setPosition(position);
    updateTouchArea();
  }

  @Override
  public void onSizeChanged(Size newSize) {
    updateTouchArea();
  }

  @Override
  public void setAlignment(com.talvotor.musicstudio3.graphics.Alignment alignment) {
    super.setAlignment(alignment);
    updateTouchArea();
  }

  private void updateTouchArea() {
    final Rect bounds = getBounds();
    if (touchSize.width <= 0 && touchSize.height <= 0) {
      touchArea.copyFrom(bounds);
    } else {
      touchArea.setFrame(bounds.origin.x + (bounds.size.width - touchSize.width) / 2,
          bounds.origin.y + (bounds.size.height - touchSize.height) / 2, touchSize.width, touchSize.height);
    }
  }

  // Clamps to min..max, rounds to step and updates the value label
  public void setValue(float newValue) {
    float v = newValue;
    if (step > 0) v = min + Math.round((v - min) / step) * step;
    value = Math.max(Math.min(min, max), Math.min(Math.max(min, max), v));
    if (valueLabel != null && valueFormat != null) {
      valueLabel.setText(String.format(Locale.US, valueFormat, value));
    }
  }

  // Share of the slider's length (0..1) at which the point lies
  private float fractionAt(Point p) {
    final Rect bounds = getBounds();
    final float length = vertical ? bounds.size.height : bounds.size.width;
    if (length <= 0) return 0;
    final float f = vertical ? (p.y - bounds.origin.y) / length : (p.x - bounds.origin.x) / length;
    return Math.max(0, Math.min(1, f));
  }

  // Sets the value under the point (group coordinates); relative to the touch start when one is set
  public void setValueAt(Point p) {
    if (touchStart != null) {
      final Rect bounds = getBounds();
      final float length = (vertical ? bounds.size.height : bounds.size.width) * sensitivity;
      final float moved = vertical ? p.y - touchStart.y : p.x - touchStart.x;
      setValue(startValue + (length <= 0 ? 0 : moved / length * (max - min)));
    } else {
      setValue(min + fractionAt(p) * (max - min));
    }
  }

  public void dragTo(Point p) {
    setValueAt(p);
  }

  // Starts measuring a drag from this point; a new start point keeps the current value as base
  public void setTouchStart(Point start) {
    if (touchStart != null && touchStart.x == start.x && touchStart.y == start.y) return;
    touchStart = new Point(start);
    startValue = value;
  }

  // Forgets the drag's start, so the next drag takes the value then as base, even from the same point
  public void clearTouchStart() {
    touchStart = null;
  }

  @Override
  public void draw() {
    final Rect bounds = getBounds();
    final float range = max - min;
    final float f = range == 0 ? 0 : (value - min) / range;
    final float hw = handleSize.width > 0 ? handleSize.width : vertical ? bounds.size.width : bounds.size.height;
    final float hh = handleSize.height > 0 ? handleSize.height : vertical ? bounds.size.width : bounds.size.height;
    final float cx = vertical ? bounds.origin.x + bounds.size.width / 2 : bounds.origin.x + f * bounds.size.width;
    final float cy = vertical ? bounds.origin.y + f * bounds.size.height : bounds.origin.y + bounds.size.height / 2;
    final Rect handle = new Rect(cx - hw / 2, cy - hh / 2, hw, hh);
    final float opacity = opacity() * (enabled ? 1 : 0.5f);
    Painter.setColorAlpha(color, opacity);
    if (currentTexture() != null) renderer.drawTexture(currentTexture(), handle);
    else renderer.fillRect(handle);
    GLES11.glColor4f(1, 1, 1, 1);
  }
}
