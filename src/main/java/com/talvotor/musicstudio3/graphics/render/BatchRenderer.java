package com.talvotor.musicstudio3.graphics.render;

import android.content.res.Resources;
import android.opengl.GLES11;

import com.talvotor.musicstudio3.GlHelper;
import com.talvotor.musicstudio3.graphics.BufferTracker;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Mode;
import com.talvotor.musicstudio3.graphics.PointBuffer;
import com.talvotor.musicstudio3.graphics.QuadBuffer;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.SpriteBuffer;
import com.talvotor.musicstudio3.graphics.TexturedQuadBuffer;
import com.talvotor.musicstudio3.graphics.VertexBuffer;
import com.talvotor.musicstudio3.graphics.VertexBuffer2;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * Draws vertex buffers, textured quads and rectangles with GLES11, and looks up the textures
 * named by DrawableIds (one image per constant in res/drawable-nodpi).
 */
public final class BatchRenderer {
  private static final String PACKAGE = "com.talvotor.musicstudio3";
  private static final int MAX_QUADS = 16384;        // 65536 vertices, 16-bit indices
  private static ShortBuffer quadIndices;

  public String title;
  public String scheme;
  public boolean enabled = true;
  public final BufferTracker bufferTracker;
  public final Resources resources;
  private final HashMap<String, Texture> textures = new HashMap<>();
  private final FloatBuffer quad = MathUtils.newFloatBuffer(16);

  public BatchRenderer(BufferTracker bufferTracker, Resources resources) {
    this.bufferTracker = bufferTracker;
    this.resources = resources;
    GlHelper.tracker = bufferTracker;     // the app's one tracker also serves GlHelper's callers
  }

  // Texture of a DrawableIds constant, loaded on first use; null when no image has that name
  public Texture getTexture(Enum id) {
    return id == null ? null : findTexture(id.name(), title);
  }

  public Texture texture(Enum id) { return getTexture(id); }

  public Texture get(Enum id) { return getTexture(id); }

  public Texture getImage(Enum id) { return getTexture(id); }

  // Texture by image name; the scheme title is kept for callers that name one
  public Texture findTexture(String tag, String title) {
    Texture texture = textures.get(tag);
    if (texture == null) {
      final int resId = resources.getIdentifier(tag, "drawable", PACKAGE);
      if (resId == 0) return null;
      texture = new Texture(tag, resources, resId);
      textures.put(tag, texture);
    }
    return texture;
  }

  // Gives the buffer CPU storage for 'capacity' vertices and a GL buffer name
  public void setup(VertexBuffer vb, int capacity, int mode, boolean textured, boolean coloured) {
    vb.mode = mode;
    vb.textured = textured;
    vb.coloured = coloured;
    vb.count = 0;
    if (textured && coloured)  vb.data = new TexturedQuadBuffer(capacity);
    else if (textured)         vb.data = new QuadBuffer(capacity);
    else if (coloured)         vb.data = new SpriteBuffer(capacity);
    else                       vb.data = new PointBuffer(capacity);
    final int[] ids = new int[1];
    bufferTracker.genBuffers(1, ids);
    vb.id = ids[0];
  }

  public void initBuffer(VertexBuffer vb, int capacity, int mode, boolean textured, boolean coloured) {
    setup(vb, capacity, mode, textured, coloured);
  }

  public void registerBuffer(VertexBuffer vb, int capacity, int mode, boolean textured, boolean coloured) {
    setup(vb, capacity, mode, textured, coloured);
  }

  // Grows the buffer's storage to hold 'vertices'; true when the storage was replaced
  public boolean ensureCapacity(VertexBuffer vb, int vertices) {
    final VertexBuffer2 data = vb.data;
    if (data.buffer.capacity() >= vertices * data.stride) return false;
    data.resize(Math.max(vertices, data.buffer.capacity() / data.stride * 2));
    return true;
  }

  // Sends the first 'count' vertices to the GL buffer and rewinds the CPU data
  public static void upload(VertexBuffer vb) {
    final VertexBuffer2 data = vb.data;
    data.rewind2();
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vb.id);
    GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, vb.count * data.stride * 4, data.buffer,
        GLES11.GL_DYNAMIC_DRAW);
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
  }

  public static void uploadBuffer(VertexBuffer vb) { upload(vb); }

  // Fills the texture coordinates of each quad (vertex order x0y0, x1y0, x0y1, x1y1)
  public static void applyTexture(VertexBuffer vb, Texture texture) {
    final VertexBuffer2 data = vb.data;
    data.rewind2();
    for (int i = 0; i + 3 < vb.count; i += 4) {
      data.putPointShifted(0, 1);
      data.putPointShifted(1, 1);
      data.putPointShifted(0, 0);
      data.putPointShifted(1, 0);
    }
    data.rewind2();
  }

  public void draw(VertexBuffer vb) {
    if (vb.count == 0) return;
    final int strideBytes = vb.data.stride * 4;
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vb.id);
    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, strideBytes, 0);
    if (vb.textured) {
      GLES11.glEnable(GLES11.GL_TEXTURE_2D);
      GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
      GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, strideBytes, vb.data.getPointOffset() * 4);
    }
    if (vb.coloured) {
      GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
      GLES11.glColorPointer(4, GLES11.GL_FLOAT, strideBytes, vb.data.getTailOffset() * 4);
    }
    if (vb.mode == Mode.MODE_ONE) {
      GLES11.glDrawArrays(GLES11.GL_LINES, 0, vb.count);
    } else {
      final ShortBuffer indices = quadIndices();
      indices.position(0);
      GLES11.glDrawElements(GLES11.GL_TRIANGLES, vb.count / 4 * 6, GLES11.GL_UNSIGNED_SHORT, indices);
    }
    if (vb.coloured) GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
    if (vb.textured) {
      GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
      GLES11.glDisable(GLES11.GL_TEXTURE_2D);
    }
    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
  }

  public void drawBuffer(VertexBuffer vb) { draw(vb); }

  private static ShortBuffer quadIndices() {
    if (quadIndices == null) {
      final short[] indices = new short[MAX_QUADS * 6];
      for (int q = 0; q < MAX_QUADS; q++) {
        final int v = q * 4;
        final int i = q * 6;
        indices[i] = (short)v;
        indices[i + 1] = (short)(v + 1);
        indices[i + 2] = (short)(v + 2);
        indices[i + 3] = (short)(v + 1);
        indices[i + 4] = (short)(v + 3);
        indices[i + 5] = (short)(v + 2);
      }
      quadIndices = MathUtils.newShortBuffer(indices.length);
      quadIndices.put(indices).position(0);
    }
    return quadIndices;
  }

  // Draws the texture stretched over the rect, tinted by the current colour
  public void drawTexture(Texture texture, Rect rect) {
    if (texture == null) return;
    GLES11.glEnable(GLES11.GL_TEXTURE_2D);
    if (texture.visible) texture.bind();
    quad.position(0);
    quad.put(0).put(1).put(1).put(1).put(0).put(0).put(1).put(0).position(0);
    GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, quad);
    strip(rect);
    GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    GLES11.glDisable(GLES11.GL_TEXTURE_2D);
  }

  // Fills the rect with the current colour
  public void fillRect(Rect rect) {
    GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
    strip(rect);
  }

  private void strip(Rect rect) {
    final float x0 = rect.origin.x, y0 = rect.origin.y;
    final float x1 = x0 + rect.size.width, y1 = y0 + rect.size.height;
    final FloatBuffer vertices = MathUtils.newFloatBuffer(8);
    vertices.put(x0).put(y0).put(x1).put(y0).put(x0).put(y1).put(x1).put(y1).position(0);
    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, vertices);
    GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
  }

  // TrackList: a clip waveform's buffer is sent to GL once it is built
  public void attach(VertexBuffer vb) { upload(vb); }
}
