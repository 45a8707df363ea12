package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Kinds;
import com.talvotor.musicstudio3.graphics.Motion;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Font;
import com.talvotor.musicstudio3.graphics.scene.ZOrderComparator;
import com.talvotor.musicstudio3.graphics.render.Texture;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A layer or container: draws its children in z-order, translated by its position and by the
 * offset of a running slide Motion (from originX, velocity to originY, rotation over scale
 * seconds).
 */
public class Group extends Sprite {
  public final ArrayList<Sprite> children = new ArrayList<>();
  public boolean clip;
  private Motion motion;
  private long motionStart;
  private float offsetX, offsetY;
  private float showDuration, hideDuration;

  public Group(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer) {
    super(clock, bufferTracker);
    this.renderer = renderer;
  }

  // Adds a sprite showing the given images, one per frame, sized to the first
  public Sprite addSprite(int z, Enum... images) {
    final Sprite sprite = new Sprite(clock, bufferTracker);
    for (Enum image : images) {
      final Texture texture = renderer.getTexture(image);
      if (texture != null) sprite.frames.add(texture);
    }
    sprite.fitTexture();
    sprite.zOrder = z;
    add(sprite);
    return sprite;
  }

  // Adds a button (Checkbox) of the given style showing 'image' as its normal frame, if any
  public Checkbox addButton(int z, int style, Enum image) {
    final Checkbox button = new Checkbox(clock, bufferTracker, renderer, style);
    if (image != null) button.addFrame(image, ButtonFrame.NORMAL);
    button.zOrder = z;
    add(button);
    return button;
  }

  public Checkbox addCheckbox(int z, int style, Enum image) {
    return addButton(z, style, image);
  }

  public Checkbox addTextButton(int z, int style, Enum image) {
    return addButton(z, style, image);
  }

  // Adds a solid-colour rectangle (its colour and alpha are the sprite's)
  public Sprite addRect(int z) {
    final Sprite rect = new Sprite(clock, bufferTracker) {
      @Override
      public void draw() {
        Painter.setColorAlpha(color, opacity());
        renderer.fillRect(getBounds());
        GLES11.glColor4f(1, 1, 1, 1);
      }
    };
    rect.zOrder = z;
    add(rect);
    return rect;
  }

  public Sprite addBox(int z) {
    return addRect(z);
  }

  public Sprite addBlank(int z) {
    return addRect(z);
  }

  public Slider addSlider(int z, Enum handle) {
    final Slider slider = new Slider(clock, bufferTracker, renderer);
    final Texture texture = renderer.getTexture(handle);
    if (texture != null) {
      slider.frames.add(texture);
      slider.setHandleSize(texture.size);
    }
    slider.zOrder = z;
    add(slider);
    return slider;
  }

  public Dropdown addDropdown(int z, Enum[] images) {
    final Dropdown dropdown = new Dropdown(clock, bufferTracker, renderer, images);
    dropdown.zOrder = z;
    add(dropdown);
    return dropdown;
  }

  public ListBox addList(int z) {
    final ListBox list = new ListBox(clock, bufferTracker, renderer);
    list.zOrder = z;
    add(list);
    return list;
  }

  public ListBox addScrollList(int z) {
    return addList(z);
  }

  public void addMeter(Meter meter) {
    add(meter);
  }

  public Label addLabel(int z, Font font) {
    final Label label = new Label(clock, bufferTracker, renderer, font);
    label.zOrder = z;
    add(label);
    return label;
  }

  // Inserts a sprite built elsewhere
  public void add(Sprite sprite) {
    sprite.parent = this;
    if (sprite.renderer == null) sprite.renderer = renderer;
    children.add(sprite);
    relayout();
  }

  // Re-sorts the children after z-order changes
  public void relayout() {
    Collections.sort(children, new ZOrderComparator());
  }

  public void sortChildren() { relayout(); }

  // Child rect to screen rect
  public Rect toScreen(Rect rect) {
    final Rect out = new Rect(rect);
    for (Group g = this; g != null; g = g.parent) {
      out.origin.x += g.position.x + g.offsetX;
      out.origin.y += g.position.y + g.offsetY;
    }
    return out;
  }

  public Rect hitArea(Rect rect) { return toScreen(rect); }

  public void setShowDuration(float seconds) { showDuration = seconds; }

  public void setHideDuration(float seconds) { hideDuration = seconds; }

  // Fades in over the show duration
  public void show() { fadeIn(showDuration); }

  // Fades out over the hide duration, then becomes invisible
  public void hide() { fadeOut(hideDuration); }

  // A fade kind fades the alpha: FADE_IN up to the larger of originX and originY, FADE_OUT down
  // to the smaller, over scale seconds; other kinds slide the group
  public void animate(Motion motion) {
    if (motion.type == Kinds.FADE_IN || motion.type == Kinds.FADE_OUT) {
      final boolean in = motion.type == Kinds.FADE_IN;
      startFade(motion.type, alpha, in ? Math.max(motion.originX, motion.originY) : Math.min(motion.originX, motion.originY), motion.scale);
      if (in) visible = true;
      return;
    }
    this.motion = new Motion(motion);
    motionStart = Clock.now();
    applyMotion(0);
  }

  private void applyMotion(float t) {
    offsetX = motion.originX + (motion.originY - motion.originX) * t;
    offsetY = motion.velocity + (motion.rotation - motion.velocity) * t;
  }

  @Override
  public boolean hasAnimation(int kind) {
    return super.hasAnimation(kind) || motion != null && (kind == Kinds.DEFAULT || kind == motion.type);
  }

  @Override
  public boolean isBusy() {
    return super.isBusy() || motion != null;
  }

  @Override
  public void stopAnimations() {
    super.stopAnimations();
    motion = null;
  }

  @Override
  public void finishAnimations() {
    super.finishAnimations();
    if (motion != null) applyMotion(1);
    motion = null;
  }

  public void stopAnimation() { stopAnimations(); }

  public void finishAnimation() { finishAnimations(); }

  public void skipAnimations() { finishAnimations(); }

  @Override
  public void update() {
    super.update();
    scrollStep();
    if (motion != null) {
      final float t = Clock.elapsedSeconds(motionStart) / Math.max(motion.scale, 0.001f);
      if (t >= 1) finishAnimations();
      else applyMotion(t);
    }
  }

  @Override
  public void draw() {
    GLES11.glPushMatrix();
    GLES11.glTranslatef(position.x + offsetX, position.y + offsetY, 0);
    for (int i = 0; i < children.size(); i++) {
      final Sprite child = children.get(i);
      if (!child.visible) continue;
      child.update();
      child.draw();
    }
    GLES11.glPopMatrix();
  }

  @Override
  public void release() {
    for (Sprite child : children) child.release();
  }

  // ProjectBrowser
  public boolean cached;

  // SetupScreen: re-sorting under other names, and a scroll of the group to a target x at a
  // steady speed (a zero velocity means no scroll)
  public void arrange() { relayout(); }

  public void refresh() { relayout(); }

  @Override
  public void layout() { relayout(); }

  public Point scrollTarget = new Point();
  public Point scrollVelocity = new Point();
  private long scrollTime;

  public void scrollTo(float x, float seconds) {
    scrollTarget = new Point(x, position.y);
    scrollVelocity = new Point((x - position.x) / Math.max(seconds, 0.001f), 0);
    scrollTime = Clock.now();
  }

  void scrollStep() {
    if (scrollVelocity.x == 0) return;
    final float dx = scrollVelocity.x * Clock.elapsedSeconds(scrollTime);
    scrollTime = Clock.now();
    final float x = position.x + dx;
    if (scrollVelocity.x > 0 ? x >= scrollTarget.x : x <= scrollTarget.x) {
      position.x = scrollTarget.x;
      scrollVelocity = new Point();
    } else {
      position.x = x;
    }
  }
  // KeyboardScreen, WaveformRulerLayout: drawn as one batch; other names of add and of the
  // fade calls (close, fade out over the time, finish at once) and of a three-image button
  public boolean batched;

  public void addChild(Sprite sprite) { add(sprite); }

  public void close() { stopAnimations(); }

  public void setFadeTime(float seconds) { fadeOut(seconds); }

  public void animate() { finishAnimations(); }

  public Sprite addButton(int z, Enum normal, Enum active, Enum disabled) { return addSprite(z, normal, active, disabled); }
  // EffectsPanel: puts the group at (x, y), as when scrolling to another tab's strip
  public void moveTo(float x, float y) { setPosition(new com.talvotor.musicstudio3.graphics.Point(x, y)); }
  // PopupController: a popup group's zoom before it fades in (drawn at its own size here), and a
  // sprite with one frame per button state
  public float scale = 1;

  public void setScale(float scale) { this.scale = scale; }

  public Sprite addFramedSprite(int z, Enum[] images) { return addSprite(z, images); }

  // InstrumentsTab: the group covers what lies below it
  public boolean opaque;
}
