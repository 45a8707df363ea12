package com.talvotor.musicstudio3.Xound;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * STAND-IN for the native sound engine's Sound (the engine itself is not available here).
 * It does the plain work in Java: reads PCM WAV files (a whole file, or a WAV stored at an offset
 * inside an instrument file), holds their samples as floats, applies the edits of the wave editor
 * and writes 16-bit PCM WAV files.
 */
public class Sound {
  private static final int CACHE_BLOCK = 256;   // frames per waveform cache entry

  private String path;
  private String wavName = "";
  private long wavStart;        // byte offset of the WAV in the file
  private long dataOffset;      // byte offset of the PCM data in the WAV
  private long dataBytes;       // byte count of the PCM data
  private int channels = 1;
  private float sampleRate = 44100.0f;
  private int bitsPerSample = 16;
  private boolean floatFormat;
  private long frames;

  float[] samples;              // interleaved, -1..1; null while not loaded
  private float[] waveformCache;
  private volatile float progress = 1.0f;
  private volatile boolean abortEditing;

  boolean sustainEnabled;
  float sustainFadeDuration;
  long sustainInPoint, sustainInTrigger, sustainOutTrigger;

  /** Opens a WAV file and loads its samples. */
  public boolean setAudioFile(String path) {
    final File file = new File(path);
    return setAudioFile(path, 0, file.length(), channels) && load() >= 0 && isLoaded();
  }

  /**
   * Points the sound at a WAV stored at offset..offset+length of a file and reads its header;
   * the samples are read by load(). The channel count comes from the WAV header.
   */
  public boolean setAudioFile(String path, long offset, long length, int channelCount) {
    unload();
    this.path = path;
    wavStart = offset;
    frames = 0;
    dataBytes = 0;
    try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
      skipFully(in, offset);
      return readHeader(in, length);
    } catch (IOException e) {
      return false;
    }
  }

  private boolean readHeader(InputStream in, long length) throws IOException {
    final byte[] b = new byte[12];
    readFully(in, b, 12);
    if (!tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) return false;
    long pos = 12;
    boolean haveFormat = false;
    while (pos + 8 <= length) {
      readFully(in, b, 8);
      pos += 8;
      final long size = le(b, 4, 4);
      if (tag(b, 0, "fmt ")) {
        final byte[] f = new byte[(int) size];
        readFully(in, f, f.length);
        final int format = (int) le(f, 0, 2);
        channels = (int) le(f, 2, 2);
        sampleRate = le(f, 4, 4);
        bitsPerSample = (int) le(f, 14, 2);
        floatFormat = format == 3;
        haveFormat = (format == 1 && bitsPerSample % 8 == 0 && bitsPerSample <= 32)
            || (floatFormat && bitsPerSample == 32);
        if (!haveFormat || channels < 1) return false;
      } else if (tag(b, 0, "data")) {
        if (!haveFormat) return false;
        dataOffset = pos;
        dataBytes = Math.min(size, length - pos);
        frames = dataBytes / (channels * (bitsPerSample / 8));
        return true;
      } else {
        skipFully(in, size);
      }
      if ((size & 1) != 0) {
        skipFully(in, 1);
        pos++;
      }
      pos += size;
    }
    return false;
  }

  /** Reads the samples into memory; returns the bytes loaded (0 if already loaded or failing). */
  public long load() {
    if (samples != null || path == null) return 0;
    progress = 0.0f;
    final int bytes = bitsPerSample / 8;
    final float[] data = new float[(int) (frames * channels)];
    final File file = new File(path);
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      skipFully(in, wavStart + dataOffset);
      final byte[] buf = new byte[bytes * channels * 4096];
      int index = 0;
      while (index < data.length) {
        final int n = Math.min(buf.length, (data.length - index) * bytes);
        readFully(in, buf, n);
        for (int i = 0; i < n; i += bytes) data[index++] = decode(buf, i, bytes);
        progress = (float) index / data.length;
      }
    } catch (IOException e) {
      progress = 1.0f;
      return 0;
    }
    samples = data;
    buildWaveformCache();
    progress = 1.0f;
    return getBufferByteSize();
  }

  /** Frees the samples; returns the bytes freed. */
  public long unload() {
    if (samples == null) return 0;
    samples = null;
    waveformCache = null;
    return getBufferByteSize();
  }

  public boolean isLoaded() {
    return samples != null;
  }

  public long getBufferByteSize() {
    return dataBytes;
  }

  public long getBufferLength() {
    return frames;
  }

  public float getSampleRate() {
    return sampleRate;
  }

  public float getLengthSec() {
    return frames / sampleRate;
  }

  /** Largest sample magnitude (0..1) of frames from..to (exclusive), over all channels; drawn as the waveform. */
  public float getPeak(long from, long to) {
    if (samples == null) return 0;
    float peak = 0;
    final long end = Math.min(to, frames) * channels;
    for (long i = Math.max(0, from) * channels; i < end; i++) peak = Math.max(peak, Math.abs(samples[(int) i]));
    return peak;
  }

  public int getChannels() {
    return channels;
  }

  /** Bits per sample of the file. */
  public int getBitRate() {
    return bitsPerSample;
  }

  public String getPath() {
    return path;
  }

  public String getWavName() {
    return wavName;
  }

  public void setWavName(String name) {
    wavName = name;
  }

  public void sustainEnabled(boolean enabled) {
    sustainEnabled = enabled;
  }

  public void sustainFadeDuration(float seconds) {
    sustainFadeDuration = seconds;
  }

  public void sustainInPoint(long frame) {
    sustainInPoint = frame;
  }

  public void sustainInTrigger(long frame) {
    sustainInTrigger = frame;
  }

  public void sustainOutTrigger(long frame) {
    sustainOutTrigger = frame;
  }

  /** Progress 0..1 of the running load or edit; 1 when nothing runs. */
  public float getProgressValue() {
    return progress;
  }

  public void resetProgressValue() {
    progress = 0.0f;
  }

  /** Asks a running edit to stop; the sound keeps its samples from before the edit. */
  public void setAbortEditing(boolean abort) {
    abortEditing = abort;
  }

  /** Takes the waveform cache (peak per block of frames) of another sound. */
  public void copyWaveformCache(Sound other) {
    waveformCache = other.waveformCache == null ? null : other.waveformCache.clone();
  }

  private void buildWaveformCache() {
    final float[] cache = new float[(int) ((frames + CACHE_BLOCK - 1) / CACHE_BLOCK)];
    for (int i = 0; i < samples.length; i++) {
      final int block = (int) (i / channels / CACHE_BLOCK);
      cache[block] = Math.max(cache[block], Math.abs(samples[i]));
    }
    waveformCache = cache;
  }

  /**
   * Applies an edit to frames start..end (inclusive; for Silence, end - start frames go in
   * at start). value is the level for Normalize/NormalizeSoft, the gain for Volume and the curve for
   * FadeIn/FadeOut (0 slow, 1 linear, 2 fast). Returns
   * false if the sound is not loaded, the range is empty or the edit was aborted.
   */
  public boolean applyEdit(Constants.SoundEditAction action, float value, long start, long end) {
    if (samples == null) return false;
    abortEditing = false;
    progress = 0.0f;
    start = Math.max(0, start);
    final long last = action == Constants.SoundEditAction.Silence ? end : Math.min(end, frames - 1);
    if (last < start || start > frames) {
      progress = 1.0f;
      return false;
    }
    final int c = channels;
    final int from = (int) start * c;
    final int to = (int) (last + 1) * c;     // exclusive sample index
    float[] out = samples.clone();
    switch (action) {
      case Silence: {
        out = new float[samples.length + (to - from) - c];
        System.arraycopy(samples, 0, out, 0, from);
        System.arraycopy(samples, from, out, to - c, samples.length - from);
        break;
      }
      case Delete: {
        out = new float[samples.length - (to - from)];
        System.arraycopy(samples, 0, out, 0, from);
        System.arraycopy(samples, to, out, from, samples.length - to);
        break;
      }
      case Trim: {
        out = new float[to - from];
        System.arraycopy(samples, from, out, 0, to - from);
        break;
      }
      case Reverse:
        for (int a = from, b = to - c; a < b; a += c, b -= c) {
          for (int ch = 0; ch < c; ch++) {
            final float t = out[a + ch];
            out[a + ch] = out[b + ch];
            out[b + ch] = t;
          }
        }
        break;
      case FadeIn:
      case FadeOut: {
        final float n = to - from <= c ? 1 : (to - from) / c - 1;
        for (int i = from; i < to; i++) {
          final float x = ((i - from) / c) / n;
          // value names the curve: 0 slow (the change starts slowly), 1 linear, 2 fast
          final float t = value == 0 ? x * x : value == 2 ? 1.0f - (1.0f - x) * (1.0f - x) : x;
          out[i] *= action == Constants.SoundEditAction.FadeIn ? t : 1.0f - t;
        }
        break;
      }
      case Volume:
        for (int i = from; i < to; i++) out[i] = clip(out[i] * value);
        break;
      case Normalize:
      case NormalizeSoft: {
        float peak = 0.0f;
        for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(out[i]));
        if (peak > 0.0f) {
          final float gain = value / peak;
          final boolean soft = action == Constants.SoundEditAction.NormalizeSoft;
          for (int i = from; i < to; i++) {
            out[i] = soft ? softKnee(out[i] * gain) : clip(out[i] * gain);
            if (abortEditing) break;
          }
        }
        break;
      }
    }
    if (abortEditing) {
      abortEditing = false;
      progress = 1.0f;
      return false;
    }
    samples = out;
    frames = out.length / c;
    dataBytes = frames * c * (bitsPerSample / 8);
    buildWaveformCache();
    progress = 1.0f;
    return true;
  }

  private static float clip(float x) {
    return Math.max(-1.0f, Math.min(1.0f, x));
  }

  // Linear up to the knee at 0.5, then bends smoothly toward 1 instead of clipping.
  private static float softKnee(float x) {
    final float a = Math.abs(x);
    if (a <= 0.5f) return x;
    final float y = 0.5f + 0.5f * (float) Math.tanh((a - 0.5f) / 0.5f);
    return Math.signum(x) * y;
  }

  /** Writes the whole sound as a 16-bit PCM WAV file. */
  public boolean writeWav(File file) {
    return writeWav(file, 0, frames - 1);
  }

  /** Writes frames start..end (inclusive) as a 16-bit PCM WAV file. */
  public boolean writeWav(File file, long start, long end) {
    if (samples == null) return false;
    start = Math.max(0, start);
    end = Math.min(end, frames - 1);
    final int count = (int) Math.max(0, end - start + 1);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(0);
      writeWav(out, samples, (int) start * channels, count * channels, channels, (int) sampleRate, false);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Writes count interleaved samples from data[from] as 16-bit PCM, either as a new WAV file or
   * appended to the WAV already in out (its header sizes are updated).
   */
  static void writeWav(RandomAccessFile out, float[] data, int from, int count, int channels,
      int rate, boolean append) throws IOException {
    long oldBytes = 0;
    if (append && out.length() >= 44) {
      out.seek(40);
      oldBytes = Integer.reverseBytes(out.readInt()) & 0xffffffffL;
    }
    final long total = oldBytes + count * 2L;
    final byte[] head = new byte[44];
    put(head, 0, "RIFF");
    putLE(head, 4, 36 + total, 4);
    put(head, 8, "WAVE");
    put(head, 12, "fmt ");
    putLE(head, 16, 16, 4);
    putLE(head, 20, 1, 2);
    putLE(head, 22, channels, 2);
    putLE(head, 24, rate, 4);
    putLE(head, 28, rate * channels * 2L, 4);
    putLE(head, 32, channels * 2, 2);
    putLE(head, 34, 16, 2);
    put(head, 36, "data");
    putLE(head, 40, total, 4);
    out.seek(0);
    out.write(head);
    out.seek(44 + oldBytes);
    final byte[] pcm = new byte[count * 2];
    for (int i = 0; i < count; i++) {
      final int v = Math.round(clip(data[from + i]) * 32767.0f);
      pcm[2 * i] = (byte) v;
      pcm[2 * i + 1] = (byte) (v >> 8);
    }
    out.write(pcm);
  }

  private float decode(byte[] b, int i, int bytes) {
    if (floatFormat) return Float.intBitsToFloat((int) le(b, i, 4));
    if (bytes == 1) return ((b[i] & 0xff) - 128) / 128.0f;
    final long v = le(b, i, bytes) << (64 - 8 * bytes) >> (64 - 8 * bytes);   // sign-extend
    return v / (float) (1L << (8 * bytes - 1));
  }

  private static long le(byte[] b, int off, int n) {
    long v = 0;
    for (int i = 0; i < n; i++) v |= (long) (b[off + i] & 0xff) << (8 * i);
    return v;
  }

  private static void putLE(byte[] b, int off, long v, int n) {
    for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
  }

  private static void put(byte[] b, int off, String tag) {
    for (int i = 0; i < 4; i++) b[off + i] = (byte) tag.charAt(i);
  }

  private static boolean tag(byte[] b, int off, String tag) {
    for (int i = 0; i < 4; i++) if (b[off + i] != tag.charAt(i)) return false;
    return true;
  }

  private static void readFully(InputStream in, byte[] b, int n) throws IOException {
    int done = 0;
    while (done < n) {
      final int r = in.read(b, done, n - done);
      if (r < 0) throw new EOFException();
      done += r;
    }
  }

  private static void skipFully(InputStream in, long n) throws IOException {
    while (n > 0) {
      final long s = in.skip(n);
      if (s <= 0) {
        if (in.read() < 0) throw new EOFException();
        n--;
      } else {
        n -= s;
      }
    }
  }
}
