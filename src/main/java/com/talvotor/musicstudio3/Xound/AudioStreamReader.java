package com.talvotor.musicstudio3.Xound;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the primitives of instrument files and the category catalogue, little-endian:
 * short 2 bytes, int 4, long 8, float 4 (IEEE), boolean 1, a string is a 2-byte char count and
 * that many UTF-16 chars. position counts the bytes consumed; mark is a saved position.
 */
public final class AudioStreamReader {
  public final InputStream stream;
  public long position;
  public long mark;

  public AudioStreamReader(InputStream stream) {
    this.stream = stream;
  }

  private int readByte() throws IOException {
    final int b = stream.read();
    if (b < 0) throw new EOFException();
    position++;
    return b;
  }

  private long readLE(int bytes) throws IOException {
    long value = 0;
    for (int i = 0; i < bytes; i++) value |= (long) readByte() << (8 * i);
    return value;
  }

  public int readShort() throws IOException {
    return (short) readLE(2);
  }

  public int readInt() throws IOException {
    return (int) readLE(4);
  }

  public int readCount() throws IOException {
    return readInt();
  }

  public long readLong() throws IOException {
    return readLE(8);
  }

  public float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public boolean readBoolean() throws IOException {
    return readByte() != 0;
  }

  public String readString() throws IOException {
    final int length = (int) readLE(2);
    final char[] chars = new char[length];
    for (int i = 0; i < length; i++) chars[i] = (char) readLE(2);
    return new String(chars);
  }

  /** Reads a 4-character chunk id; throws EOFException at the end of the stream. */
  public String readChunkId() throws IOException {
    final char[] id = new char[4];
    for (int i = 0; i < 4; i++) id[i] = (char) readByte();
    return new String(id);
  }

  /** Reads count bytes into buf; returns count, or -1 if the stream ends first. */
  public int readBytes(byte[] buf, int count) throws IOException {
    int done = 0;
    while (done < count) {
      final int n = stream.read(buf, done, count - done);
      if (n < 0) {
        position += done;
        return -1;
      }
      done += n;
    }
    position += done;
    return done;
  }

  /** Skips count bytes; throws EOFException if the stream ends first. */
  public void skip(long count) throws IOException {
    while (count > 0) {
      long n = stream.skip(count);
      if (n <= 0) {
        if (stream.read() < 0) throw new EOFException();
        n = 1;
      }
      position += n;
      count -= n;
    }
  }
}
