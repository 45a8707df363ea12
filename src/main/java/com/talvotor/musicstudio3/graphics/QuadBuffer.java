/*
 * Vertex buffer of four floats per vertex, holding two x/y pairs.
 */
package com.talvotor.musicstudio3.graphics;

public final class QuadBuffer extends VertexBuffer2 {
  public QuadBuffer(int capacity) {
    super(capacity, 4);
  }

  // Puts four floats at the cursor
  public final void putQuad(float x1, float y1, float x2, float y2) {
    buffer.put(x1);
    buffer.put(y1);
    buffer.put(x2);
    buffer.put(y2);
  }

  /**
   * With this offset, putPointShifted writes into the (x2, y2) slots.
   */
  @Override
  public final int getPointOffset() {
    return 2;
  }
}
