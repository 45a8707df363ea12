package com.talvotor.musicstudio3.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class MathUtils {
  // Clamps 'val' to the range [min, max]
  public static float clamp(float min, float val, float max) {
    // Min is tested first, so with min > max a value below min gives min. A NaN value passes
    // through unchanged.
    return (val < min) ? min : (val > max) ? max : val;
  }

  public static int clamp(int min, int val, int max) {
    return (val < min) ? min : (val > max) ? max : val;
  }

  // Returns the minimum of 3 floating-point numbers
  public static float min(float a, float b, float c) {
    final float min;
    // Equal values are handled: either one is returned.
    if (a < b) min = (a < c ? a : c);
    else min = (b < c ? b : c);
    return min;
  }

  // Returns the maximum of 3 floating-point numbers
  public static int clampInt(int min, int val, int max) { return clamp(min, val, max); }

  public static float lowerBound(float a, float b, float c) { return min(a, b, c); }

  public static boolean contentEquals(CharSequence a, CharSequence b) { return sameChars(a, b); }

  public static float max(float a, float b, float c) {
    final float max;
    if (a > b) max = (a > c ? a : c);
    else max = (b > c ? b : c);
    return max;
  }

  public static float round(float a) {
    // Math.rint rounds halves to even: 2.5 gives 2, 3.5 gives 4.
    return (float)Math.rint(a);
  }

  // float shorthands for java.lang.Math routines
  public static float sin(float value) {
    return (float)Math.sin(value);
  }

  public static float sqrt(float value) {
    return (float)Math.sqrt(value);
  }

  public static float floor(float value) {
    return (float)Math.floor(value);
  }

  public static float ceil(float value) {
    return (float)Math.ceil(value);
  }

  public static float pow(float a, float b) {
    return (float)Math.pow(a, b);
  }

  public static float log10(float a) {
    return (float)Math.log10(a);
  }

  private static final double LN2 = Math.log(2);

  public static float log2(float a) {
    // Natural-log ratio. Float rounding can leave exact powers of two slightly off.
    return (float)(Math.log(a) / LN2);
  }

  // return true if the characters of 'a' and 'b' match
  public static boolean sameChars(CharSequence a, CharSequence b) {
    // Both arguments must be non-null.
    if (a.length() != b.length()) return false;
    for (int i = 0, len = a.length(); i < len; i++) {
      if (a.charAt(i) != b.charAt(i)) return false;
    }
    return true;
  }

  // Allocate a buffer whose contents are represented as 32-bit native-order floats
  public static FloatBuffer newFloatBuffer(int numFloats) {
    // Direct, native-order buffers can be handed to GL calls. Each float takes 4 bytes.
    final ByteBuffer buf = ByteBuffer.allocateDirect(numFloats * 4);
    buf.order(ByteOrder.nativeOrder());
    return buf.asFloatBuffer();
  }

  public static IntBuffer newIntBuffer(int[] values) {
    // Always 16 bytes, four ints. More than four values throws BufferOverflowException.
    final ByteBuffer temp = ByteBuffer.allocateDirect(4 * Integer.SIZE / Byte.SIZE);
    temp.order(ByteOrder.nativeOrder());
    final IntBuffer buf = temp.asIntBuffer();
    buf.put(values);
    buf.position(0);
    return buf;
  }

  // Allocate a buffer whose contents are represented as 16-bit native-order shorts
  public static ShortBuffer newShortBuffer(int numShorts) {
    // Each short takes 2 bytes.
    final ByteBuffer buf = ByteBuffer.allocateDirect(numShorts * 2);
    buf.order(ByteOrder.nativeOrder());
    return buf.asShortBuffer();
  }

  // Allocate a 4-byte native-order byte buffer
  public static ByteBuffer newByteBuffer() {
    // Fixed at 4 bytes, so wrapBytes() accepts at most 4 bytes.
    final ByteBuffer buffer = ByteBuffer.allocateDirect(Integer.SIZE / Byte.SIZE);
    buffer.order(ByteOrder.nativeOrder());
    return buffer;
  }

  // Copy 'bytes' into a new native-order byte buffer
  public static ByteBuffer wrapBytes(byte[] bytes) {
    final ByteBuffer retval = newByteBuffer();
    retval.put(bytes);
    retval.position(0);
    return retval;
  }

  // Returns a copy of a rectangle, set with new origin
  public static Rect offsetRect(Rect rect, Point vec) {
    return new Rect(rect.origin.x + vec.x, rect.origin.y + vec.y, rect.size.width, rect.size.height);
  }

  // Returns the sum of two points
  public static Point addPoints(Point a, Point b) {
    return new Point(a.x + b.x, a.y + b.y);
  }

  // Returns a copy of a point, set with a new Y value
  public static Point offsetPointY(Point a, float y) {
    return new Point(a.x, a.y + y);
  }
}
