package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Range;
import com.talvotor.musicstudio3.Xound.Sound;

/**
 * One sample zone of an instrument (ClipTrack): a sound played for the keys in range, pitched
 * relative to baseKey. Zones sort by baseKey.
 */
public final class Clip implements Comparable<Clip> {
  public final Range range = new Range();   // keys covered: start, length
  public int baseKey;                       // key at which the sample plays at its own pitch
  public Sound sound = Jni.createSound();
  public float gain = 1.0f;
  public float offsetRatio;                 // start offset into the sample, seconds
  public String wavName = "";
  public int group;

  @Override
  public int compareTo(Clip other) {
    return Integer.compare(baseKey, other.baseKey);
  }
}
