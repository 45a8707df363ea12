/*
 * Keeps a table of GL buffer names, marked true when generated and false when deleted, and logs a
 * warning when a name comes back still marked true.
 */
package com.talvotor.musicstudio3.graphics;

import android.opengl.GLES11;
import android.util.Log;

import java.util.Hashtable;

public final class BufferTracker {
  public Hashtable buffers = new Hashtable();

  public BufferTracker() { /* empty BufferTracker */ }

  public final void genBuffers(int n, int[] buffers) {
    GLES11.glGenBuffers(n, buffers, 0);
    synchronized (this.buffers) {
      for (int i = 0, m = 0 + n; i < m; i++) {
        // The same name is being handed out again while still marked true.
        if (Boolean.TRUE.equals(this.buffers.get(buffers[i]))) Log.w("XMS", "leaked GL buffer");
        this.buffers.put(buffers[i], true);
      }
    }
  }

  public final void deleteBuffers(int n, int[] buffers) {
    synchronized (this.buffers) {
      for (int i = 0, m = 0 + n; i < m; i++) {
        // Names that genBuffers never recorded are skipped, not added.
        if (this.buffers.containsKey(buffers[i])) this.buffers.put(buffers[i], false);
      }
    }
  }
}
