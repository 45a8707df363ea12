package com.talvotor.musicstudio3.graphics.widgets;

import com.talvotor.musicstudio3.AppModel;
import com.talvotor.musicstudio3.graphics.Clock;

/**
 * The waveform of a sound between visibleStart and visibleStart + visibleLength (seconds).
 * setRange with 'animate' glides the start to the new value (scrollStart is the target).
 */
public class Scroller extends Sprite {
  private static final float GLIDE_SECONDS = 0.2f;

  public float visibleStart, visibleLength, scrollStart;
  public boolean interactive;
  public boolean overviewMode;
  protected boolean dirty = true;
  private float glideFrom;
  private long glideStart;
  private boolean gliding;

  public Scroller(AppModel host) {
    super(host.layoutScale.clock, host.layoutScale.bufferTracker);
    renderer = host.layoutScale.canvas;
  }

  public void setRange(float start, float length, boolean animate) {
    scrollStart = start;
    if (length != visibleLength) dirty = true;
    visibleLength = length;
    if (animate) {
      glideFrom = visibleStart;
      glideStart = Clock.now();
      gliding = true;
    } else {
      visibleStart = start;
      gliding = false;
      dirty = true;
    }
  }

  // Requests a rebuild of the waveform; 'force' rebuilds at once
  public void refresh(boolean force) {
    dirty = true;
    if (force) update();
  }

  public void invalidate(boolean force) {
    refresh(force);
  }

  @Override
  public void update() {
    super.update();
    if (gliding) {
      final float t = Math.min(1, Clock.elapsedSeconds(glideStart) / GLIDE_SECONDS);
      visibleStart = glideFrom + (scrollStart - glideFrom) * t;
      gliding = t < 1;
      dirty = true;
    }
  }
}
