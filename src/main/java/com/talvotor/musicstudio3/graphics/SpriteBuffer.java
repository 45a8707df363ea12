/*
 * Vertex buffer with six floats per vertex and a tail offset of two.
 */
package com.talvotor.musicstudio3.graphics;

public final class SpriteBuffer extends VertexBuffer2 {
  public SpriteBuffer(int capacity) {
    super(capacity, 6);
  }

  @Override
  public final int getTailOffset() {
    return 2;
  }
}
