package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyboard screen's jobs, tried from the start with touches. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardScreenTest extends StartTest {
  // With the start scroll, white key 14 (key 24) is at the left edge and keys are 64 px wide
  static final float KEY_24_X = 32, KEY_26_X = 96, LOW_Y = 60;

  @Before
  public void open() {
    activity = start();
    app = activity.app;
    frames(2);
    app.song.createTrack();
    app.showScreen(ViewIds.KEYBOARD);
    frames(3);
  }

  @Test
  public void playsNotesOnOneRowBySlidingAndReleasing() {
    final KeyRow row = app.keyboard.rows[0];
    touch(MotionEvent.ACTION_DOWN, KEY_24_X, LOW_Y);
    assertTrue(row.cells[24].pressed);
    touch(MotionEvent.ACTION_MOVE, KEY_26_X, LOW_Y);
    assertTrue(row.cells[26].pressed);
    assertFalse(row.cells[24].pressed);
    touch(MotionEvent.ACTION_UP, KEY_26_X, LOW_Y);
    assertFalse(row.cells[26].pressed);
  }

  // A mono 16-bit WAV of one second at 8000 Hz
  static File writeWav(File dir) throws IOException {
    final int frames = 8000;
    final ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(2 * frames);
    for (int i = 0; i < frames; i++) b.putShort((short) (i % 100 * 100));
    final File file = new File(dir, "take.wav");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(b.array());
    }
    return file;
  }

  @Test
  public void trimsTheSelectionOfAnAudioTrackAndUndoesIt() throws IOException {
    app.showScreen(ViewIds.TRACKS);
    final Track track = app.song.getSelectedTrack();
    track.mode = TrackType.AUDIO;
    track.sound = Jni.createSound();
    assertTrue(track.sound.setAudioFile(writeWav(activity.getFilesDir()).getPath()));
    app.showScreen(ViewIds.KEYBOARD);
    frames(2);
    assertEquals(1.0f, app.keyboardScreen.trackController.visibleDuration, 1e-3);
    app.waveEditor.times.selectionEnd = 0.5f;
    app.keyboardScreen.trackController.updateMarkers();
    tap(784, 40);   // trim
    assertEquals(0.5f, app.waveEditor.sound.getLengthSec(), 1e-3);
    assertEquals(1, app.waveEditor.undoLevel());
    tap(400, 700);  // undo
    assertEquals(1.0f, app.waveEditor.sound.getLengthSec(), 1e-3);
    assertEquals(0, app.waveEditor.undoLevel());
  }
}
