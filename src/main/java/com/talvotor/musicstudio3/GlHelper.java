package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.graphics.BufferTracker;

/** Static access to the app's BufferTracker (set by BatchRenderer) for GL buffer names. */
public final class GlHelper {
  public static BufferTracker tracker = new BufferTracker();

  private GlHelper() { /* static only */ }

  public static void genBuffers(int n, int[] buffers) {
    tracker.genBuffers(n, buffers);
  }

  public static void deleteBuffers(int n, int[] buffers) {
    tracker.deleteBuffers(n, buffers);
  }
}
