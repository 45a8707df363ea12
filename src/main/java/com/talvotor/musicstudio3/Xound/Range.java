package com.talvotor.musicstudio3.Xound;

/**
 * A start and a length: the keys a sample zone covers, or the bytes of a sample in a file.
 */
public final class Range {
  public long start;
  public long length;

  public Range() {
  }

  public Range(long start, long length) {
    this.start = start;
    this.length = length;
  }

  public void setRange(long start, long length) {
    this.start = start;
    this.length = length;
  }
}
