package com.talvotor.musicstudio3.graphics;

/** A GL vertex buffer object with its CPU-side data; set up by BatchRenderer.setup(). */
public final class VertexBuffer {
  public VertexBuffer2 data;
  public int count;
  public int id;
  public int mode;
  public boolean textured;
  public boolean coloured;

  public VertexBuffer() { /* set up by BatchRenderer */ }
}
