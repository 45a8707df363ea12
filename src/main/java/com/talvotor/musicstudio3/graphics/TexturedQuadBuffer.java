/*
 * Vertex buffer of eight floats per vertex: x and y, two slots that putSprite skips, then four
 * more values.
 */
package com.talvotor.musicstudio3.graphics;

public final class TexturedQuadBuffer extends VertexBuffer2 {
  public TexturedQuadBuffer(int capacity) {
    super(capacity, 8);
  }

  // Inserts x, y, skips two floats, then inserts four more values
  public final void putSprite(final float x, final float y, final float s, final float t,
                              final float u, final float v) {

    buffer.put(x);
    buffer.put(y);
    // Floats 2 and 3 keep whatever the buffer already held there, yet the cursor still ends eight
    // floats on.
    buffer.position(buffer.position() + 2);
    buffer.put(s);
    buffer.put(t);
    buffer.put(u);
    buffer.put(v);
  }

  // Like putSprite(), but writes zeros into the two skipped floats
  public final void putSpritePadded(final float x, final float y, final float s, final float t,
                                    final float u, final float v) {
    buffer.put(x);
    buffer.put(y);
    buffer.put(0);
    buffer.put(0);
    buffer.put(s);
    buffer.put(t);
    buffer.put(u);
    buffer.put(v);
  }

  /**
   * Both pass their r, g, b, a on as s, t, u, v.
   */
  public final void addNoteVertex(float x, float y, float r, float g, float b, float a) { putSprite(x, y, r, g, b, a); }

  public final void addBendVertex(float x, float y, float r, float g, float b, float a) { putSprite(x, y, r, g, b, a); }

  @Override
  public final int getPointOffset() {
    return 2;
  }

  @Override
  public final int getTailOffset() {
    // The index within a vertex where the four trailing values start.
    return 4;
  }
}
