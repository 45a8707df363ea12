package com.talvotor.musicstudio3.graphics;

import java.nio.FloatBuffer;

/**
 * A direct float buffer of capacity * stride floats, with 'stride' floats per vertex. The
 * subclasses fix stride.
 */
public class VertexBuffer2 {
  public FloatBuffer buffer = null;
  public int stride = 0;

  public VertexBuffer2(int capacity, int size) {
    stride = size;
    buffer = MathUtils.newFloatBuffer(capacity * size);
  }

  // Enlarges the underlying buffer to 'capacity' vertices, keeping the written contents
  public final void resize(int capacity) {
    final FloatBuffer old = buffer;
    // Limiting to the cursor copies only what was written. The new cursor ends after that data. A
    // capacity below it throws BufferOverflowException.
    old.limit(old.position()).rewind();
    buffer = MathUtils.newFloatBuffer(capacity * stride);
    buffer.put(old);
  }

  // Inserts a vector as 2 floats at the cursor, then advances
  // the cursor 'stride' float positions from where it was
  public final void putPoint(float x, float y) {
    // The cursor always moves one full vertex, so floats past x and y in the vertex keep their old
    // contents.
    final int vpos = buffer.position();
    buffer.position(vpos + 0);
    buffer.put(x);
    buffer.put(y);
    buffer.position(vpos + stride);
  }

  // Inserts a vector as 2 floats at the cursor shifted by getPointOffset(),
  // then advances the cursor 'stride' float positions from where it was
  public final void putPointShifted(float x, float y) {
    final int vpos = buffer.position();
    buffer.position(vpos + getPointOffset());
    buffer.put(x);
    buffer.put(y);
    buffer.position(vpos + stride);
  }

  // Rewinds the internal buffer to its beginning
  public final void rewind2() {
    buffer.rewind();
  }

  // Returns the offset used by putPointShifted()
  public int getPointOffset() {
    // The float offset of the point within a vertex. QuadBuffer and TexturedQuadBuffer return 2.
    return 0;
  }

  // Returns a further per-vertex float offset defined by subclasses
  public int getTailOffset() {
    return 0;
  }
}
