/*
 * Loads instrument files through InstrFileLoader.loadInstrument in a Robolectric context. Some are
 * the shipped files, which DefaultContent.install puts first and which are found under the content
 * folder in the external files dir. Others are small files built byte by byte to reach rejection,
 * the default type and chunk skipping. One test reads the raw category resource with
 * AudioStreamReader to see which category ids it holds.
 */
package com.talvotor.musicstudio3.Xound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvotor.musicstudio3.Clip;
import com.talvotor.musicstudio3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class InstrFileLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * load and write both resolve names against this folder, which is why the shipped-file tests
   * install content first.
   */
  private final File content = new File(context.getExternalFilesDir(null), "content");

  private ClipTrack load(String path) {
    return InstrFileLoader.loadInstrument(context, new File(content, path));
  }

  /**
   * Only the bytes up to the buffer's position are written. The unused rest of the allocation
   * never becomes trailing file data that the loader would have to read.
   */
  private ClipTrack write(String name, ByteBuffer b) throws Exception {
    // The hand-built tests never install content, so the folder may not exist yet.
    content.mkdirs();
    File f = new File(content, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(b.array(), 0, b.position());
    }
    return InstrFileLoader.loadInstrument(context, f);
  }

  @Test
  public void shippedChunkedInstrumentLoadsWithItsSamples() {
    DefaultContent.install(context);
    ClipTrack piano = load("Instruments/GrandPiano.instr");
    assertNotNull(piano);
    assertEquals("Grand Piano", piano.label);
    assertEquals(73L, piano.lastUpdate);
    assertEquals(1, piano.lastIndex);
    assertEquals(InstrumentTypes.MELODIC, piano.firstIndex);
    assertEquals("instr_icon_grandpiano", piano.tag);
    assertEquals(1, piano.keys[0]);
    assertEquals(2, piano.getClipCount());
    // clipAt picks the clip whose key range holds 60. That range starts at 37 and spans 48 keys,
    // so it covers 37..84 around base key 48.
    Clip high = piano.clipAt(60);
    assertEquals(48, high.baseKey);
    assertEquals(37, high.range.start);
    assertEquals(48, high.range.length);
    assertEquals("piano_c4.wav", high.sound.getWavName());
    assertEquals(4410, high.sound.getBufferLength());
    assertTrue(piano.loadAll(null) > 0);
    assertTrue(piano.isLoaded());
  }

  @Test
  public void shippedOldFormatKitLoadsEmbeddedSamples() {
    DefaultContent.install(context);
    ClipTrack kit = load("Instruments/DrumKit.instr");
    assertNotNull(kit);
    assertEquals("Drum Kit", kit.label);
    assertEquals(InstrumentTypes.DRUM_KIT, kit.firstIndex);
    assertEquals(5, kit.lastIndex);
    assertEquals(3, kit.getClipCount());
    // Laid out around the base keys 24, 26, 30: 0..25, 26..28, 29..84.
    assertEquals(26, kit.clipAt(27).baseKey);
    assertEquals(30, kit.clipAt(29).baseKey);
    assertEquals(24, kit.clipAt(0).baseKey);
    // The sample lengths of this kit are checked only after loadAll has read them.
    kit.loadAll(null);
    assertEquals(2205, kit.clipAt(30).sound.getBufferLength());
    assertTrue(kit.clipAt(30).sound.isLoaded());
  }

  @Test
  public void metronomeKeepsItsClickPairInListOrder() {
    DefaultContent.install(context);
    ClipTrack metronome = load("Metronome/Metronome.instr");
    // After layoutClips(true), the accent click keeps index 0 and the plain click index 1, as in
    // the file's list.
    metronome.layoutClips(true);
    assertEquals("click_accent.wav", metronome.getClip(0).sound.getWavName());
    assertEquals("click.wav", metronome.getClip(1).sound.getWavName());
  }

  @Test
  public void rejectedFileGivesNull() throws Exception {
    // Old format, version 1, no samples, gain 0 (allowed: 0.001..1000).
    ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    // The first of the three floats is the gain. At 0.0 it is outside the allowed range, so the
    // loader returns null.
    b.putShort((short) 1).put((byte) 0).put((byte) 0).putInt(FileTypeCodes.INSTR - 1).putInt(0).putInt(0)
        .putShort((short) 1).putShort((short) 0).putLong(5).putShort((short) 0).putInt(0)
        .putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
    assertNull(write("bad.instr", b));
  }

  @Test
  public void oldFormatNegativeTypeIndexGivesTheDefaultType() throws Exception {
    // Old format, version 1, no samples, instrument type index -1
    ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
    // This is the rejected layout with gain 1.0, -1 in the third int as the type index, and
    // further fields up to an empty sample list. The negative index maps to
    // InstrumentTypes.DEFAULT instead of failing the load.
    b.putShort((short) 1).put((byte) 0).put((byte) 0).putInt(FileTypeCodes.INSTR - 1).putInt(0).putInt(-1)
        .putShort((short) 1).putShort((short) 0).putLong(5).putShort((short) 0).putInt(0)
        .putFloat(1.0f).putFloat(0.0f).putFloat(0.0f).putInt(0).putInt(84).putFloat(1.0f).putInt(0)
        .put((byte) 0).putInt(0).putInt(1).putShort((short) 0);
    ClipTrack instr = write("negative.instr", b);
    assertNotNull(instr);
    assertEquals(InstrumentTypes.DEFAULT, instr.firstIndex);
  }

  @Test
  public void linkedSampleChunkWithTrailingBytesKeepsTheNextChunk() throws Exception {
    // Chunked: HEAD for two samples, then two SINF chunks that link "other.instr", each 4 bytes
    // longer than the fields read
    ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    // A fixed eight-byte opening is followed by chunks, each a four-char tag and a long length.
    // The HEAD body is 2+2+8+4+2+2+16+4+4+1 = 45 bytes, which matches its length.
    b.put(new byte[] {73, 78, 83, 84, 13, 10, 26, 10}).put("HEAD".getBytes()).putLong(45)
        .putShort((short) 5).putShort((short) 2).putLong(7).putInt(0).putShort((short) 1).putShort((short) 0)
        .putFloat(1).putFloat(0).putFloat(0).putFloat(0).putInt(0).putInt(84).put((byte) 0);
    for (int key : new int[] {36, 60}) {
      // The declared 97 bytes are the three 2-byte string lengths (6), nine UTF-16 chars (18) and
      // 73 bytes of fields. The final int is the 4 bytes the loader must skip to land on the next
      // tag.
      b.put("SINF".getBytes()).putLong(75 + 2 * (2 + 2 + 5) + 4);
      for (String s : new String[] {"s" + key / 10, "w" + key / 10, "other"}) {
        b.putShort((short) s.length());
        for (char c : s.toCharArray()) b.putChar(c);
      }
      // The key is also the sample's base key: 36 for the first SINF chunk and 60 for the second.
      b.putInt(0).putLong(0).putInt(key).putInt(1).putInt(0).putInt(0).putInt(84).putFloat(1).putFloat(0)
          .put((byte) 0).putFloat(0).putLong(0).putLong(0).putLong(0).putInt(0);
    }
    ClipTrack instr = write("linked.instr", b);
    assertNotNull(instr);
    assertEquals(2, instr.getClipCount());
    // A base key of 60 on clip 1 shows that the second chunk was read from its tag, not from
    // inside the first chunk's trailing bytes.
    assertEquals(60, instr.getClip(1).baseKey);
  }

  @Test
  public void categoryCatalogueHoldsTheIdsTheFilesUse() throws Exception {
    AudioStreamReader r = new AudioStreamReader(context.getResources().openRawResource(R.raw.instrcat));
    // Each entry holds an id, an int that is not checked, a name, and a counted list of string
    // pairs that is skipped.
    int count = r.readInt();
    StringBuilder seen = new StringBuilder();
    for (int i = 0; i < count; i++) {
      int id = r.readInt();
      r.readInt();
      seen.append(id).append('=').append(r.readString()).append(';');
      for (int t = r.readCount(); t > 0; t--) {
        r.readString();
        r.readString();
      }
    }
    String s = seen.toString();
    // For 25 and 101, only the id's presence is checked, with any name.
    for (String want : new String[] {"1=Classical;", "2=Band;", "3=Electronic;", "4=World;", "6=Symphonic;", "25=", "101="}) {
      assertTrue(s, s.contains(want));
    }
  }
}
