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

  void startFade(int kind, float from, float to, float seconds) {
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
    final Rect bounds = drawnBounds();
    if (opaque) GLES11.glDisable(GLES11.GL_BLEND);
    GLES11.glPushMatrix();
    turn(bounds);
    if (tiled && texture.size.width > 0) {
      // Repeats the texture at its own width; the last copy is cut to the bounds
      final Rect tile = new Rect(bounds.origin.x, bounds.origin.y, texture.size.width, bounds.size.height);
      for (; tile.origin.x < bounds.origin.x + bounds.size.width; tile.origin.x += texture.size.width) {
        tile.size.width = Math.min(texture.size.width, bounds.origin.x + bounds.size.width - tile.origin.x);
        renderer.drawTexture(texture, tile);
      }
    } else {
      renderer.drawTexture(texture, bounds);
    }
    GLES11.glPopMatrix();
    if (opaque) GLES11.glEnable(GLES11.GL_BLEND);
    GLES11.glColor4f(1, 1, 1, 1);
  }

  public void layout() { /* subclasses arrange their parts */ }

  public void onSizeChanged(Size newSize) { /* subclasses react to a new size */ }

  // Frees GL resources held by the sprite
  public void release() { /* textures are shared through the renderer */ }

  // ProjectBrowser
  public boolean interactive;

  public void fitToBitmap() { fitTexture(); }

  public void setTint(Color color) { setColor(color); }

  // SetupScreen: size, opacity under the name scale, and the brackets around a placement
  public Size getSize() { return size; }

  public void setScale(float scale) { setAlpha(scale); }

  public void pin() { /* placement starts */ }

  public void unpin() { /* placement ends */ }
  // KeyboardScreen, WaveformRulerLayout: drawing hints kept with the sprite (rotation in degrees,
  // a custom GL blend), whether it takes touches, and the image of frame 0
  public float rotation;
  public boolean touchable, stretch, autoScale = true, customBlend;
  public int blendSrc, blendDst;

  public void setRotation(float degrees) { rotation = degrees; }

  // Turns the GL transform by rotation about the centre of bounds; clockwise like Meter's needles
  // (the effects knobs point left at -90, up at 0, right at 90)
  protected void turn(Rect bounds) {
    if (rotation == 0) return;
    GLES11.glTranslatef(bounds.origin.x + bounds.size.width / 2, bounds.origin.y + bounds.size.height / 2, 0);
    GLES11.glRotatef(-rotation, 0, 0, 1);
    GLES11.glTranslatef(-bounds.origin.x - bounds.size.width / 2, -bounds.origin.y - bounds.size.height / 2, 0);
  }

  public void clearImage() { frames.clear(); frame = 0; }

  public void setImage(Texture image) {
    if (frames.isEmpty()) frames.add(image); else frames.set(0, image);
  }
  // EffectsPanel: whether a board clips to its bounds (a knob's or caption's turn is rotation)
  public boolean clipped;
  // PopupController: image buttons made of plain sprites show their ButtonFrame state (minus one)
  // as the frame, and are pressed while held
  public boolean pressed;
  public int state;

  public void setState(int state) {
    this.state = state;
    setFrame(state);
  }

  public void resetTransform() { /* sprites carry no transform beyond position and size */ }
  // MixerControls: consumeTouch marks a sprite whose area takes the touch (the mixer's menu bar)
  public boolean consumeTouch;
  // PianoRollEditor: a texture repeated along the width instead of stretched (draw() applies it),
  // and its name of finishAnimations
  public boolean tiled;

  public void finishAnimation() { finishAnimations(); }

  // InstrumentsTab: a sprite that stays in place, opacity as alpha, and sizing to the image
  public boolean fixed;

  public void setOpacity(float alpha) { setAlpha(alpha); }

  public void sizeToTexture() {
    final Texture t = currentTexture();
    if (t != null) setSize(new Size(t.size.width, t.size.height));
  }

  // TrackEditMenu: its name of setColor
  public void setFillColor(Color color) { setColor(color); }
  // TracksView: other names of the animation calls; opaque marks a sprite that covers what lies
  // under it (it is drawn without blending); setCrop(true, offset) leaves out the part left of
  // offset.x (a marker half off the ruler)
  public boolean opaque;
  private final Point crop = new Point();
  private boolean cropped;

  public boolean isAnimating(int kind) { return hasAnimation(kind); }

  public void skipAnimations() { finishAnimations(); }

  public void setCrop(boolean on, Point offset) {
    cropped = on;
    crop.setXY(offset.x, offset.y);
  }

  // The drawn rectangle: the bounds less the cropped part
  protected Rect drawnBounds() {
    final Rect bounds = getBounds();
    if (cropped) bounds.setFrame(bounds.origin.x + crop.x, bounds.origin.y, Math.max(0, bounds.size.width - crop.x), bounds.size.height);
    return bounds;
  }
}
