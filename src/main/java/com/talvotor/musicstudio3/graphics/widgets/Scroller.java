package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.AppModel;
import com.talvotor.musicstudio3.Xound.Range;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Mode;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.PointBuffer;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.VertexBuffer;

/**
 * The waveform of 'sound' from visibleStart for visibleLength seconds, one vertical line per
 * pixel column. setRange(…, true) only sets the target (scrollStart); the screen eases
 * visibleStart towards it. waveform is the built line buffer, null while there is no sound.
 */
public class Scroller extends Sprite {
  private static final float MIN_DB = -48;

  public Sound sound;
  public VertexBuffer waveform;
  public float visibleStart, visibleLength, scrollStart;
  public boolean interactive;
  public boolean overviewMode;
  private boolean dirty = true;
  private Sound builtFor;

  public Scroller(AppModel host) {
    super(host.layoutScale.clock, host.layoutScale.bufferTracker);
    renderer = host.layoutScale.canvas;
  }

  // Shows start..start + length seconds; with 'animate' the start is only the target
  public void setRange(float start, float length, boolean animate) {
    scrollStart = start;
    visibleLength = length;
    if (!animate) visibleStart = start;
    dirty = true;
  }

  // Rebuilds the waveform at the next update, or now when 'force'
  public void refresh(boolean force) {
    dirty = true;
    if (force) update();
  }

  public void invalidate(boolean force) {
    refresh(force);
  }

  @Override
  public void onSizeChanged(Size newSize) {
    dirty = true;
  }

  @Override
  public void update() {
    super.update();
    if (sound != builtFor) dirty = true;
    if (!dirty) return;
    dirty = false;
    builtFor = sound;
    if (sound == null || renderer == null) {
      if (waveform != null) bufferTracker.deleteBuffers(1, new int[] {waveform.id});
      waveform = null;
      return;
    }
    if (waveform == null) {
      waveform = new VertexBuffer();
      renderer.setup(waveform, 2 * Math.max(2, (int)size.width + 1), Mode.MODE_ONE, false, false);
    }
    renderer.ensureCapacity(waveform, 2 * ((int)size.width + 1));
    final float rate = sound.getSampleRate();
    final Range range = new Range((long)(visibleStart * rate), (long)(visibleLength * rate));
    buildWaveform(waveform, sound, range, size, false, false);
    com.talvotor.musicstudio3.graphics.render.BatchRenderer.upload(waveform);
  }

  /**
   * Writes one vertical line per pixel column of 'size' for the frames range.start ..
   * range.start + range.length of the sound, as its peak level: centred on the middle row, or
   * rising from the bottom when 'bottomUp'; 'logarithmic' shows the level in dB (-48..0).
   */
  public static void buildWaveform(VertexBuffer out, Sound sound, Range range, Size size, boolean logarithmic,
                                   boolean bottomUp) {
    out.count = 0;
    if (sound == null || range.length <= 0 || size.width < 1) return;
    final PointBuffer data = (PointBuffer)out.data;
    final int columns = Math.min((int)size.width, data.buffer.capacity() / data.stride / 2);
    data.rewind2();
    final float mid = bottomUp ? 0 : size.height / 2;
    final float scale = bottomUp ? size.height : size.height / 2;
    for (int x = 0; x < columns; x++) {
      final long from = range.start + range.length * x / columns;
      final long to = Math.max(from + 1, range.start + range.length * (x + 1) / columns);
      float level = sound.getPeak(from, to);
      if (logarithmic) {
        level = level <= 0 ? 0 : Math.max(0, 1 - (float)(20 * Math.log10(level)) / MIN_DB);
      }
      data.putRawPoint(x + 0.5f, bottomUp ? 0 : mid - level * scale);
      data.putRawPoint(x + 0.5f, mid + level * scale);
      out.count += 2;
    }
  }

  @Override
  public void draw() {
    if (waveform == null || waveform.count == 0) return;
    final Rect bounds = getBounds();
    GLES11.glPushMatrix();
    GLES11.glTranslatef(bounds.origin.x, bounds.origin.y, 0);
    Painter.setColorAlpha(color, opacity());
    renderer.draw(waveform);
    GLES11.glColor4f(1, 1, 1, 1);
    GLES11.glPopMatrix();
  }

  @Override
  public void release() {
    if (waveform != null) bufferTracker.deleteBuffers(1, new int[] {waveform.id});
    waveform = null;
    builtFor = null;
  }

  // KeyboardScreen: the whole sound in view
  public void showAll() {
    if (sound != null) setRange(0, sound.getLengthSec(), true);
  }
}
