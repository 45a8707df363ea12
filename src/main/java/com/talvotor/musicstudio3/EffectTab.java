package com.talvotor.musicstudio3;

/** The effects screen's tabs, 1-based and in strip order: per-tab arrays are indexed tab - 1. */
public final class EffectTab {
  public static final int LIMITER = 1, REVERB = 2, DELAY = 3, EQ = 4, AMP = 5, FILTER = 6;

  private EffectTab() { /* constants only */ }

  public static int[] values() {
    return new int[] {LIMITER, REVERB, DELAY, EQ, AMP, FILTER};
  }
}
