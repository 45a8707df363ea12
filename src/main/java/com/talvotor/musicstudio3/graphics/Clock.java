package com.talvotor.musicstudio3.graphics;

public final class Clock {
  public boolean motion = true;
  public boolean pause = false;
  public boolean blend = false;
  public float fps = 30;
  public Size bounds = new Size();
  public long startTime = System.currentTimeMillis();

  public Clock() { /* empty */ }

  // Return the current time, as milliseconds. Used to measure time deltas
  public static long now() {
    return System.currentTimeMillis();
  }

  // Computes a future time (or a past time, if you pass a negative second count) as
  // milliseconds offset from now.
  public static long timeAfter(float seconds) {
    // A zero or negative count moves back from now. Example: -1.5 gives now() - 1500.
    final long ms = (long)(Math.abs(seconds) * 1000);
    return (seconds > 0) ? now() + ms : now() - ms;
  }

  // Return the elapsed number seconds between the given time and now(), as a fractional number
  public static float elapsedSeconds(long time) {
    // Example: a time 2500 ms ago gives 2.5.
    return (now() - time) / 1000.0f;
  }

  public static float secondsSince(long time) { return elapsedSeconds(time); }

  public static long later(float seconds) { return timeAfter(seconds); }

  public static double secondsBetween(long before, long after) {
    // The result is negative when 'after' precedes 'before'.
    return (after - before) / 1000.0;
  }
}
