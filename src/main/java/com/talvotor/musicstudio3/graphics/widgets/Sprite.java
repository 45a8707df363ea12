package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.Alignment;
import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Color;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;

/**
 * A node of the scene: a rectangle at a position (y-up, relative to its group) that shows one of
 * its frames (textures), tinted by its colour and alpha. Subclasses draw themselves in draw().
 */
public class Sprite {
  public Clock clock;
  public BufferTracker bufferTracker;
  public BatchRenderer renderer;
  public Group parent;
  public final Point position = new Point();
  public final Size size = new Size();
  public Alignment alignment = Alignment.TOP_LEFT;
  public boolean visible = true;
  public float alpha = 1;
  public Color color = new Color();
  public ArrayList<Texture> frames = new ArrayList<>();
  public int frame;
  public int zOrder;

  private int flashFrame = -1;
  private long flashUntil;
  private int fadeKind = Kinds.DEFAULT;
  private float fadeFrom, fadeTo, fadeSeconds;
  private long fadeStart;

  public Sprite(Clock clock, BufferTracker bufferTracker) {
    this.clock = clock;
    this.bufferTracker = bufferTracker;
  }

  public void setPosition(Point position) {
    this.position.copyFrom(position);
  }

  public void setSize(Size size) {
    this.size.copyFrom(size);
    onSizeChanged(this.size);
  }

  public void setAlignment(Alignment alignment) {
    this.alignment = alignment;
  }

  // The sprite's rectangle in its group's space, lower-left origin
  public Rect getBounds() {
    return new Rect(position.x - alignment.fx * size.width, position.y - alignment.fy * size.height,
        size.width, size.height);
  }

  public Rect bounds() { return getBounds(); }

  public Rect frame() { return getBounds(); }

  public Rect getFrame() { return getBounds(); }

  public void setAnchor(Alignment alignment) { setAlignment(alignment); }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public void setColor(Color color) {
    this.color.copyFrom(color);
  }

  public void setFrame(int frame) {
    this.frame = frame;
    flashFrame = -1;
  }

  // Shows 'frame' for 'seconds', then goes back to the current frame
  public void setFrame(int frame, float seconds) {
    flashFrame = frame;
    flashUntil = Clock.timeAfter(seconds);
  }

  // Size becomes the natural size of the first frame
  public void fitTexture() {
    if (!frames.isEmpty()) size.copyFrom(frames.get(0).size);
  }

  public void fadeIn(float seconds) {
    startFade(Kinds.FADE_IN, alpha, 1, seconds);
    visible = true;
  }

  public void fadeOut(float seconds) {
    startFade(Kinds.FADE_OUT, alpha, 0, seconds);
  }

  private void startFade(int kind, float from, float to, float seconds) {
    fadeKind = kind;
    fadeFrom = from;
    fadeTo = to;
    fadeSeconds = seconds;
    fadeStart = Clock.now();
    if (seconds <= 0) finishAnimations();
  }

  public boolean hasAnimation(int kind) {
    return fadeKind != Kinds.DEFAULT && (kind == Kinds.DEFAULT || kind == fadeKind);
  }

  public boolean isBusy() {
    return fadeKind != Kinds.DEFAULT;
  }

  // Cancels running animations, keeping the current state
  public void stopAnimations() {
    fadeKind = Kinds.DEFAULT;
  }

  // Jumps to the end state of running animations
  public void finishAnimations() {
    if (fadeKind != Kinds.DEFAULT) {
      alpha = fadeTo;
      if (fadeKind == Kinds.FADE_OUT) visible = false;
    }
    fadeKind = Kinds.DEFAULT;
  }

  // Advances the sprite's animations; called each frame before draw()
  public void update() {
    if (fadeKind != Kinds.DEFAULT) {
      final float t = Clock.elapsedSeconds(fadeStart) / Math.max(fadeSeconds, 0.001f);
      if (t >= 1) finishAnimations();
      else alpha = fadeFrom + (fadeTo - fadeFrom) * t;
    }
    if (flashFrame >= 0 && Clock.now() >= flashUntil) flashFrame = -1;
  }

  // Alpha of the sprite including its groups
  public float opacity() {
    return parent == null ? alpha : alpha * parent.opacity();
  }

  public Texture currentTexture() {
    final int index = flashFrame >= 0 ? flashFrame : frame;
    return index >= 0 && index < frames.size() ? frames.get(index) : null;
  }

  // Draws the current frame over the bounds; called with the group's translation applied
  public void draw() {
    final Texture texture = currentTexture();
    if (texture == null || renderer == null) return;
    Painter.setColorAlpha(color, opacity());
    renderer.drawTexture(texture, getBounds());
    GLES11.glColor4f(1, 1, 1, 1);
  }

  public void layout() { /* subclasses arrange their parts */ }

  public void onSizeChanged(Size newSize) { /* subclasses react to a new size */ }

  // Frees GL resources held by the sprite
  public void release() { /* textures are shared through the renderer */ }

  // SetupScreen: size, opacity under the name scale, and the brackets around a placement
  public Size getSize() { return size; }

  public void setScale(float scale) { setAlpha(scale); }

  public void pin() { /* placement starts */ }

  public void unpin() { /* placement ends */ }

  // InstrumentsTab: a sprite that stays in place, opacity as alpha, and sizing to the image
  public boolean fixed;

  public void setOpacity(float alpha) { setAlpha(alpha); }

  public void sizeToTexture() {
    final Texture t = currentTexture();
    if (t != null) setSize(new Size(t.size.width, t.size.height));
  }
}
