/*
 * Receives byte counts reported as clips are loaded or unloaded.
 */
package com.talvotor.musicstudio3.Xound;

public interface ProgressListener {
  void onLoadProgress(long amount);

  void onUnloadProgress(long amount);
}
