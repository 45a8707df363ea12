/*
 * Drives the engine singleton directly. The tests write tiny mono WAVs, start sources with fixed
 * ids, render frames by hand, and then check which sources still play, the mixed sample values,
 * pitch stepping and the sound edit actions. Every test shares the one instance from getInstance,
 * so the @After hook stops all sources and one test's leftovers never reach the next.
 */
package com.talvotor.musicstudio3.Xound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EngineTest {
  /**
   * TemporaryFolder gives each test its own files and deletes them after it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Jni.Xound xound = Jni.Xound.getInstance();
  private final Jni.Bus bus = new Jni.Bus();

  @After
  public void stopAll() {
    xound.player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdAll, Constants.Urgency.StopNow);
  }

  // A mono 16-bit WAV of the given sample values, 44100 Hz.
  private Sound sound(short... values) throws Exception {
    // The 44 header bytes are followed by 2 bytes per sample. The RIFF size is the file length
    // minus 8 (36 plus the data). The byte rate 88200 is 44100 frames times a block align of 2.
    ByteBuffer b = ByteBuffer.allocate(44 + values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + values.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2)
        .putShort((short) 16).put("data".getBytes()).putInt(values.length * 2);
    for (short v : values) b.putShort(v);
    File f = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(b.array());
    }
    Sound s = Jni.createSound();
    // Loading must succeed, because playSound ignores a sound that is not loaded and the test
    // would then check nothing.
    assertTrue(s.setAudioFile(f.getPath()));
    return s;
  }

  /**
   * With no attack, the level starts at gain 1.0. Because sampleBaseKey equals key, the source
   * steps one sample frame per output frame.
   */
  private Jni.PlaybackParams params(int trackId, int noteId, int key) {
    Jni.PlaybackParams p = new Jni.PlaybackParams();
    p.trackId = trackId;
    p.instrId = Constants.kSourceIdNil;
    p.noteId = noteId;
    p.key = key;
    p.sampleBaseKey = key;
    p.gain = 1.0f;
    p.release = 0.5f;
    return p;
  }

  @Test
  public void playsAndStopsSourcesById() throws Exception {
    Sound s = sound((short) 1000, (short) 2000);
    xound.playSound(params(1, 5, 40), s, bus);
    // A Nil key skips pitch shifting in mix. It also makes the AllButNil wildcard below pass this
    // source by.
    xound.playSound(params(2, 9999, Constants.kSourceIdNil), s, bus);
    assertFalse(xound.isIdle());
    assertTrue(xound.player.isSourcePlaying(1, Constants.kSourceIdAll, 5, 40));
    // AllButNil passes over the source whose key is Nil.
    xound.player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdAllButNil, Constants.Urgency.StopNow);
    assertFalse(xound.player.isSourcePlaying(1, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll));
    // The track 2 source survives the wildcard stop; stopping it by track 2 and note 9999 empties
    // the player, so isIdle turns true.
    assertTrue(xound.player.isSourcePlaying(Constants.kSourceIdAll, Constants.kSourceIdAll, 9999, Constants.kSourceIdAll));
    xound.player.stopSources(2, Constants.kSourceIdAll, 9999, Constants.kSourceIdAll, Constants.Urgency.StopNow);
    assertTrue(xound.isIdle());
  }

  @Test
  public void releasedSourcePlaysOnUntilItsReleaseTimeIsRendered() throws Exception {
    // 44100 frames is one second, longer than the 0.5 s release, so the source ends by its release
    // and not by running out of data.
    Sound s = sound(new short[44100]);
    xound.playSound(params(1, 1, 40), s, bus);
    // With a positive release, ReleaseDefault only records releaseFrom and releaseAge (0 here) and
    // keeps the source. The release lasts 0.5 × 44100 = 22050 frames.
    xound.player.stopSources(1, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.Urgency.ReleaseDefault);
    float[] buf = new float[2 * 11025];
    // The renders of 11025, 11024 and 2 frames reach ages 11025 and 22049, where t is still below
    // 1. The last call's second frame has age 22050, so t reaches 1, mix returns false and the
    // source is removed.
    xound.render(buf, 11025);
    assertTrue(xound.player.isSourcePlaying(1, Constants.kSourceIdAll, 1, 40));
    xound.render(buf, 11024);
    assertTrue(xound.player.isSourcePlaying(1, Constants.kSourceIdAll, 1, 40));
    xound.render(buf, 2);
    assertFalse(xound.player.isSourcePlaying(1, Constants.kSourceIdAll, 1, 40));
  }

  @Test
  public void mixdownSumsTheSources() throws Exception {
    // Both sources are three frames long at gain 1. With pan 0, left and right are both min(1, 1 ±
    // 0) = 1.
    xound.playSound(params(1, 1, 40), sound((short) 1000, (short) -3000, (short) 500), bus);
    xound.playSound(params(2, 1, 40), sound((short) 2000, (short) 1000, (short) 500), bus);
    File wav = tmp.newFile("mix.wav");
    // The first call creates a two-frame file and the second appends two more. In the second
    // call's second frame, both sources read past their third sample and end, so the fourth frame
    // is silence.
    assertTrue(xound.renderToWav(wav, 2, false));
    assertTrue(xound.renderToWav(wav, 2, true));
    Sound mix = Jni.createSound();
    assertTrue(mix.setAudioFile(wav.getPath()));
    assertEquals(2, mix.getChannels());
    assertEquals(4, mix.getBufferLength());
    // The expected values are 1000+2000, -3000+1000 and 500+500, then 0. Each is given for left
    // and right because mono data feeds both channels. The tolerance covers the 16-bit rounding.
    float[] want = {3000, 3000, -2000, -2000, 1000, 1000, 0, 0};
    for (int i = 0; i < want.length; i++) assertEquals(want[i] / 32768f, mix.samples[i], 2e-4f);
    assertTrue(xound.isIdle());
  }

  @Test
  public void pitchFollowsKeyAgainstBaseKey() throws Exception {
    Jni.PlaybackParams p = params(1, 1, 52);
    p.sampleBaseKey = 40;   // an octave up: every second frame
    xound.playSound(p, sound((short) 0, (short) 100, (short) 200, (short) 300, (short) 400), bus);
    float[] buf = new float[6];
    // Key 52 against base 40 is 12 semitones, a step of 2. Frames 0..2 read samples 0, 2 and 4,
    // and buf[4] is the left channel of frame 2, exactly 400 with no interpolation.
    xound.render(buf, 3);
    assertEquals(400 / 32768f, buf[4], 1e-5f);
  }

  @Test
  public void editsChangeTheSamples() throws Exception {
    Sound s = sound((short) 1000, (short) -2000, (short) 4000, (short) 0);
    assertTrue(s.applyEdit(Constants.SoundEditAction.Reverse, 0, 0, 2));
    // After the Reverse over 0..2, the 4000 sample comes first, so the end index 2 is inside the
    // range.
    assertEquals(4000 / 32768f, s.samples[0], 1e-5f);
    assertTrue(s.applyEdit(Constants.SoundEditAction.Silence, 0, 1, 3));
    assertEquals(6, s.getBufferLength());
    assertTrue(s.applyEdit(Constants.SoundEditAction.Delete, 0, 0, 0));
    // The Delete over 0..0 drops one frame, taking the length from 6 to 5.
    assertEquals(5, s.getBufferLength());
    assertEquals(0f, s.samples[0], 0f);
    // Normalizing to 2.0 clips the peak at 1; the soft knee keeps it below.
    assertTrue(s.applyEdit(Constants.SoundEditAction.Normalize, 2.0f, 0, 4));
    assertEquals(-1.0f, s.samples[2], 1e-6f);
    assertEquals(1.0f, s.samples[3], 1e-6f);
    Sound soft = sound((short) 1000, (short) -2000, (short) 4000);
    assertTrue(soft.applyEdit(Constants.SoundEditAction.NormalizeSoft, 2.0f, 0, 2));
    assertTrue(soft.samples[2] < 1.0f && soft.samples[2] > 0.9f);
    // 1000 against a 4000 peak, scaled to 2.0, gives 0.5, which the soft knee leaves as is. -1.0
    // comes out near -0.881, and the 2.0 peak stays just under 1.
    assertEquals(0.5f, soft.samples[0], 1e-4f);
    assertEquals(-0.881f, soft.samples[1], 1e-3f);
    // The range 5..9 lies past the end of a three-frame sound, so the edit returns false.
    assertFalse(soft.applyEdit(Constants.SoundEditAction.Trim, 0, 5, 9));
  }
}
