package com.talvotor.musicstudio3.graphics.widgets;

import android.opengl.GLES11;

import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.render.BatchRenderer;
import com.talvotor.musicstudio3.graphics.render.Texture;

/**
 * A needle meter: 'count' needles, each turned by its angle (degrees, clockwise from upright)
 * about the bottom centre of the meter, scaled by its scale and moved up by its offset, drawn in
 * drawOrder. setValue turns every needle to the value (the level in dB reads directly as degrees).
 */
public class Meter extends Sprite {
  public int count = 1;
  public Texture[] needles = new Texture[count];
  public float[] angles = new float[count];
  public float[] scales = {1};
  public float[] offsets = new float[count];
  public int[] layers = new int[count];
  public int[] drawOrder = new int[count];

  public Meter(Clock clock, BufferTracker bufferTracker, BatchRenderer renderer) {
    super(clock, bufferTracker);
    this.renderer = renderer;
  }

  public void setValue(float value) {
    for (int i = 0; i < count; i++) angles[i] = value;
  }

  @Override
  public void draw() {
    final Rect bounds = getBounds();
    final float cx = bounds.origin.x + bounds.size.width / 2;
    final float cy = bounds.origin.y;
    Painter.setColorAlpha(color, opacity());
    for (int k = 0; k < count; k++) {
      final int i = drawOrder[k];
      final float h = bounds.size.height * scales[i];
      final float w = needles[i] != null && needles[i].size.height > 0
          ? needles[i].size.width * h / needles[i].size.height : Math.max(2, bounds.size.width / 40);
      GLES11.glPushMatrix();
      GLES11.glTranslatef(cx, cy + offsets[i], 0);
      GLES11.glRotatef(-angles[i], 0, 0, 1);
      final Rect needle = new Rect(-w / 2, 0, w, h);
      if (needles[i] != null) renderer.drawTexture(needles[i], needle);
      else renderer.fillRect(needle);
      GLES11.glPopMatrix();
    }
    GLES11.glColor4f(1, 1, 1, 1);
  }
}
