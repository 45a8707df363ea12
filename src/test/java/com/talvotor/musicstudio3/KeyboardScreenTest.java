package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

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
    assertTrue(sounding(app.song.getTrack(1)));
    touch(MotionEvent.ACTION_MOVE, KEY_26_X, LOW_Y);
    assertTrue(row.cells[26].pressed);
    assertFalse(row.cells[24].pressed);
    touch(MotionEvent.ACTION_UP, KEY_26_X, LOW_Y);
    assertFalse(row.cells[26].pressed);
  }

  static boolean sounding(Track track) {
    final int all = Constants.kSourceIdAll;
    return Jni.Xound.getInstance().player.isSourcePlaying(track.serial, all, all, all);
  }

  // Two fingers at (x1, y) and (x2, y) spread to (x1 - d, y) and (x2 + d, y)
  void pinch(float x1, float x2, float y, float d) {
    final long now = SystemClock.uptimeMillis();
    final MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    p[1].id = 1;
    for (int i = 0; i <= 6; i++) {
      final int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
          : i == 5 ? MotionEvent.ACTION_POINTER_UP | 1 << 8 : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      final float spread = d * Math.max(0, Math.min(i, 4) - 1) / 3;
      final MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
      c[0].x = x1 - spread;
      c[1].x = x2 + spread;
      c[0].y = c[1].y = HEIGHT - y;
      final MotionEvent e = MotionEvent.obtain(now, now, action, i == 0 || i == 6 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
      activity.onTouchEvent(e);
      e.recycle();
      frames(1);
    }
  }

  @Test
  public void scrollsAndZoomsARowOnTheTab() {
    final KeyRow row = app.keyboard.rows[0];
    final float target = row.target, zoom = row.zoom;
    drag(600, 700, 560, 700);
    assertEquals(target - 80, row.target, 1);   // the first move starts the drag
    pinch(560, 640, 700, 60);
    assertTrue(row.zoom > zoom + 0.2f);
  }

  @Test
  public void playsTheSecondRowOnItsOwnTrackAndShowsItsInstrument() {
    final Track second = app.song.tracks.get(1);
    second.lastIndex = 2;   // the tracks screen binds tracks to rows
    second.setSource(app.effects.findInstrumentById(73));
    tap(968, 690);          // two rows
    frames(2);
    assertEquals(2, app.keyboard.rowCount);
    final Rect upper = app.keyboard.rows[1].bounds;
    touch(MotionEvent.ACTION_DOWN, upper.origin.x + 32, upper.origin.y + 20);
    assertTrue(sounding(second));
    assertEquals(1, app.keyboard.currentRow);
    frames(1);
    assertEquals(second.source.texture, app.keyboardScreen.lcdTime.currentTexture());
  }

  @Test
  public void rowsButtonGivesTheSecondRowATrackAndTakesTheRowAway() {
    tap(968, 690);    // two rows; the second track is bound to no row
    final Rect upper = app.keyboard.rows[1].bounds;
    tap(upper.origin.x + 32, upper.origin.y + 20);
    assertTrue(app.keyboardScreen.whiteKeys[1].visible);
    tap(968, 690);    // one row
    assertFalse(app.keyboardScreen.whiteKeys[1].visible);
  }

  // At the track limit the rows button gives two rows but no track for the second; its keys
  // leave the first row current
  @Test
  public void theSecondRowWithoutATrackKeepsTheFirstRowCurrent() {
    while (app.song.tracks.size() < 127) app.song.createTrack();
    tap(968, 690);
    assertEquals(2, app.keyboard.rowCount);
    final Rect upper = app.keyboard.rows[1].bounds;
    tap(upper.origin.x + 32, upper.origin.y + 20);
    frames(1);
    assertEquals(0, app.keyboard.currentRow);
  }

  @Test
  public void sidePanelScrollsByMinimapAndOctaves() {
    tap(1056, 690);   // zoom: the side panel
    frames(20);
    assertTrue(app.keyboardScreen.sidePanelOpen);
    final KeyRow row = app.keyboard.rows[0];
    final float target = row.target;
    tapSprite(app.keyboardScreen.octaveUpButtons[0]);
    assertEquals(target - 7 * row.keyWidth, row.target, 1);   // an octave up, on the right
    final Rect map = app.keyboardScreen.keyboardButtons[0].getBounds();
    tap(map.origin.x + map.size.width - 2, map.origin.y + map.size.height / 2);
    assertTrue(row.target < target - 7 * row.keyWidth);
  }

  void tapSprite(Sprite sprite) {
    final Rect r = sprite.parent.toScreen(sprite.getBounds());
    tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
    frames(10);
  }

  @Test
  public void keyLabelsFollowTheMenuAndGermanNotation() {
    tap(880, 690);    // key labels menu
    frames(10);
    assertTrue(app.keyboardScreen.keyLabelMenuOpen);
    tapSprite(app.keyboardScreen.keyLabelOff);
    assertEquals(KeyLabelMode.Off, app.keyboard.labelMode);
    assertFalse(screen().contains("\"C3\""));
    app.keyboard.setGerman(true);
    tap(880, 690);
    frames(10);
    tapSprite(app.keyboardScreen.keyLabelCd);
    assertTrue(screen().contains("\"H3\""));
    assertFalse(screen().contains("\"B3\""));
  }

  @Test
  public void playsPausesAndLoopsTheSong() {
    app.song.getSelectedTrack().createNote(60, 0, 3840);
    app.song.updateSongLength(false);
    tap(48, 690);     // play
    assertTrue(app.playing);
    tap(136, 690);    // pause
    assertFalse(app.playing);
    tap(224, 690);    // loop
    assertTrue(app.song.looping);
  }

  // The bar and beat digits follow the song as it plays
  @Test
  public void theLcdDigitsFollowThePlayingSong() {
    app.song.setLength(4L * app.song.ticksPerBar);
    tap(48, 690);     // play
    app.advancePlayback(app.song.ticksPerBar + app.song.ticksPerBeat);
    frames(1);
    assertEquals("2.", app.keyboardScreen.lcdBar.text);
    assertEquals("2", app.keyboardScreen.lcdBeat.text);
  }

  // A song played to its end plays again from the start with Play, here and on the tracks screen
  @Test
  public void playAtTheSongEndPlaysFromTheStart() {
    app.song.getSelectedTrack().createNote(60, 0, 96);
    app.song.updateSongLength(false);
    tap(48, 690);     // play
    app.advancePlayback(app.song.length);
    assertFalse(app.playing);
    tap(48, 690);
    assertTrue(app.playing);
    assertTrue(app.song.playTick < app.song.length / 2);
    app.advancePlayback(app.song.length);
    app.showScreen(ViewIds.TRACKS);
    frames(2);
    tap(248, 712);
    assertTrue(app.playing);
  }

  // The LCD sits between the transport buttons and the right-hand ones, with its bar digits
  @Test
  public void theLcdSitsClearOfTheButtonsWithItsDigits() {
    final KeyboardScreen screen = app.keyboardScreen;
    final Rect lcd = screen.lcdMain.getBounds(), undo = screen.undoButton.getBounds(), bar = screen.lcdBar.getBounds();
    assertTrue(lcd.toString(), lcd.origin.x >= undo.origin.x + undo.size.width
        && lcd.origin.x + lcd.size.width <= screen.accelButton.getBounds().origin.x);
    assertTrue(bar.toString(), bar.origin.x > lcd.origin.x && bar.origin.x + bar.size.width < lcd.origin.x + lcd.size.width);
  }

  // An undo puts the instrument icon back with the instrument it puts back
  @Test
  public void anUndoShowsTheIconOfTheInstrumentItPutsBack() {
    final Object before = app.keyboardScreen.lcdTime.currentTexture();
    app.showScreen(ViewIds.INSTRUMENTS);
    frames(2);
    tap(600, 515);          // Grand Piano for the first row's track
    app.showScreen(ViewIds.KEYBOARD);
    frames(1);
    tap(400, 690);          // undo
    frames(1);
    assertEquals(before, app.keyboardScreen.lcdTime.currentTexture());
  }

  @Test
  public void recordsKeysAfterTheCountInAndUndoesThem() {
    final Track track = app.song.getSelectedTrack();
    final int notes = track.notes.size();
    app.settingsChanged.countInBars = 1;
    tap(312, 690);    // record
    assertTrue(app.recording);
    assertTrue(app.song.playTick < -app.song.ticksPerBar / 2);
    app.advancePlayback(10);
    touch(MotionEvent.ACTION_DOWN, KEY_24_X, LOW_Y);
    touch(MotionEvent.ACTION_UP, KEY_24_X, LOW_Y);
    tap(312, 690);    // stop recording
    tap(136, 690);    // pause
    assertEquals(notes + 1, track.notes.size());
    assertTrue(app.song.length > 0);   // play runs through the recorded notes
    assertTrue(app.modified);          // New asks before the take is lost
    app.modified = false;   // as after a Save
    tap(48, 690);     // play
    tap(312, 690);    // an empty take while playing
    tap(312, 690);
    tap(136, 690);
    assertFalse(app.modified);
    tap(400, 690);    // undo both takes
    tap(400, 690);
    assertEquals(notes, app.song.getSelectedTrack().notes.size());
  }

  // Back from an audio track to the drum track, the keyboard screen shows the keys without the
  // wave editor, and shows it again for the audio track
  @Test
  public void theWaveEditorShowsOnlyForTheAudioTrack() {
    app.showScreen(ViewIds.TRACKS);
    tap(110, 456);    // the add button's right half: an audio track
    app.showScreen(ViewIds.KEYBOARD);
    assertTrue(app.keyboardScreen.trackController.scrollGroup.visible);
    app.showScreen(ViewIds.TRACKS);
    tap(60, 590);     // the drum track
    app.showScreen(ViewIds.KEYBOARD);
    assertFalse(app.keyboardScreen.trackController.scrollGroup.visible);
    app.showScreen(ViewIds.TRACKS);
    tap(60, 462);     // the audio track
    app.showScreen(ViewIds.KEYBOARD);
    assertTrue(app.keyboardScreen.trackController.scrollGroup.visible);
  }

  // The first recording into the empty song: the tracks screen shows its bar whole
  @Test
  public void theFirstRecordingShowsItsBarOnTheTracksScreen() {
    app.settingsChanged.countInBars = 0;
    tap(312, 690);    // record
    app.advancePlayback(10);
    touch(MotionEvent.ACTION_DOWN, KEY_24_X, LOW_Y);
    touch(MotionEvent.ACTION_UP, KEY_24_X, LOW_Y);
    tap(312, 690);    // stop recording
    app.showScreen(ViewIds.TRACKS);
    frames(2);
    assertEquals(app.song.ticksPerBar, app.tracksView.ruler.viewEnd);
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
