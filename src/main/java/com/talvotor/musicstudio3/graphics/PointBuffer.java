package com.talvotor.musicstudio3.graphics;

/**
 * Stride 2, so putRawPoint() and putPoint() both write and move exactly one vertex.
 */
public final class PointBuffer extends VertexBuffer2 {
  public PointBuffer(int capacity) {
    super(capacity, 2);
  }

  // Puts x and y directly at the cursor
  public final void putRawPoint(float x, float y) {
    buffer.put(x);
    buffer.put(y);
  }

  public final void addPoint(float x, float y) { putRawPoint(x, y); }
}
