package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wave editor of an audio track on the keyboard screen, tried with touches (1 s of sound is 1280 px). */
@RunWith(RobolectricTestRunner.class)
public class WaveEditorTest extends StartTest {
  static final float VIEW_Y = 400, BAR_Y = 40, TOP_Y = 690;
  Track track;
  Selection times;

  @Before
  public void open() throws IOException {
    activity = start();
    app = activity.app;
    frames(2);
    track = app.song.getSelectedTrack();
    track.mode = TrackType.AUDIO;
    track.sound = Jni.createSound();
    assertTrue(track.sound.setAudioFile(KeyboardScreenTest.writeWav(activity.getFilesDir()).getPath()));
    app.showScreen(ViewIds.KEYBOARD);
    frames(2);
    times = app.waveEditor.times;
  }

  void tapOn(Sprite s) {
    final Rect r = s.getBounds();
    tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
    frames(2);
  }

  float peak(float from, float to) {
    final Sound sound = app.waveEditor.sound;
    return sound.getPeak((long) (from * sound.getSampleRate()), (long) (to * sound.getSampleRate()));
  }

  @Test
  public void handsTheEditedSoundToTheTrackOnLeavingAndCloses() {
    times.selectionStart = 0.5f;
    times.selectionEnd = 1;
    app.keyboardScreen.trackController.updateMarkers();
    tap(792, BAR_Y);    // delete
    app.showScreen(ViewIds.TRACKS);
    frames(1);
    assertEquals(0.5f, track.sound.getLengthSec(), 1e-3);
    assertEquals(1, track.notes.size());
    app.showScreen(ViewIds.KEYBOARD);
    frames(2);
    tap(1232, TOP_Y);   // close, after its popup
    assertEquals(AlertType.CLOSE_SAMPLE, app.dialogs.getType());
    frames(5);
    tapOn(app.popup.okButton);
    assertNull(app.waveEditor.sound);
    assertNull(track.sound);
  }

  @Test
  public void playsPausesAndSeeks() {
    tap(48, TOP_Y);     // play
    assertTrue(app.waveEditor.playing);
    drag(630, 630, 640, 630);   // the ruler at 0.5 s
    assertEquals(0.5f, times.position, 0.01f);
    assertTrue(app.waveEditor.playing);
    tap(136, TOP_Y);    // pause
    assertFalse(app.waveEditor.playing);
  }

  @Test
  public void selectsByDragAndHandlesAndKeepsItOnASeek() {
    tap(48, BAR_Y);     // select new
    drag(320, VIEW_Y, 640, VIEW_Y);
    assertEquals(0.25f, times.selectionStart, 0.01f);
    assertEquals(0.5f, times.selectionEnd, 0.01f);
    tap(900, VIEW_Y);   // a seek keeps the selection
    assertEquals(0.25f, times.selectionStart, 0.01f);
    assertEquals(0.5f, times.selectionEnd, 0.01f);
    final Rect handle = app.keyboardScreen.trackController.leftMarker.getBounds();
    final float x = handle.origin.x + handle.size.width / 2, y = handle.origin.y + handle.size.height / 2;
    drag(x, y, x + 640, y);   // the start handle past the end: the end edge follows the finger
    assertEquals(0.5f, times.selectionStart, 0.01f);
    assertEquals(0.75f, times.selectionEnd, 0.01f);
  }

  @Test
  public void zoomsInAndScrollsByTheOverviewTap() throws InterruptedException {
    final WaveformRulerLayout waveform = app.keyboardScreen.trackController;
    tap(800, TOP_Y);    // zoom in
    frames(5);
    assertTrue(waveform.view.visibleLength < 0.9f);
    final float start = waveform.view.visibleStart;
    tap(1100, 128);     // the overview near the end
    frames(30);
    tap(712, TOP_Y);    // zoom mode fades the gesture hints in
    Thread.sleep(300);
    frames(2);
    assertEquals(1, app.keyboardScreen.hintLayer.alpha, 1e-3);
    assertTrue(waveform.view.visibleStart > start + 0.05f);
  }

  @Test
  public void scrollsByADragOnTheOverview() {
    final WaveformRulerLayout waveform = app.keyboardScreen.trackController;
    tap(800, TOP_Y);    // zoom in
    frames(5);
    drag(200, 128, 1100, 128);   // a tap at 200 shows the start
    frames(30);
    assertEquals(1 - waveform.view.visibleLength, waveform.view.visibleStart, 0.01f);
  }

  @Test
  public void editsTheSelectionFromTheBar() throws InterruptedException {
    final WaveformRulerLayout waveform = app.keyboardScreen.trackController;
    times.selectionStart = 0.25f;
    times.selectionEnd = 0.5f;
    waveform.updateMarkers();
    tap(792, BAR_Y);    // delete
    assertEquals(0.75f, app.waveEditor.sound.getLengthSec(), 1e-3);
    times.selectionStart = 0;
    times.selectionEnd = 0.25f;
    waveform.updateMarkers();
    frames(1);
    tap(880, BAR_Y);    // silence: 1 s at the play position, 0.25 s
    frames(5);
    tapOn(app.popup.okButton);
    assertEquals(1.75f, app.waveEditor.sound.getLengthSec(), 1e-3);
    assertEquals(0, peak(0.26f, 1.24f), 1e-4);
    times.selectionEnd = 1.75f;
    waveform.updateMarkers();
    frames(1);
    tap(968, BAR_Y);    // reverse
    assertEquals(0, peak(0.76f, 0.99f), 1e-4);
    tap(1056, BAR_Y);   // volume to full
    frames(5);
    tapOn(app.popup.okButton);
    assertEquals(1.0f, peak(0, 1), 0.01f);
    times.selectionEnd = 1;
    // Fade in: slow (t^2), fast (1 - (1 - t)^2) at the middle
    final float[] level = new float[2];
    for (int option = 0; option < 2; option++) {
      tap(1144, BAR_Y);
      Thread.sleep(150);   // the fade menu fades in
      frames(1);
      tapOn(option == 0 ? waveform.fadeInSlowBtn : waveform.fadeInFastBtn);
      level[option] = peak(0.48f, 0.5f);
      tap(400, TOP_Y);  // undo
      Thread.sleep(150);   // the menu fades out
      frames(1);
    }
    assertEquals(0.25f, level[0], 0.03f);
    assertEquals(0.75f, level[1], 0.03f);
  }

  @Test
  public void insertsTheSilenceChosenInItsPopupAtThePlayPosition() {
    drag(630, 630, 640, 630);   // the play position at 0.5 s
    tap(880, BAR_Y);    // silence
    frames(5);
    final Rect lcd = app.popup.playLcd.getBounds();
    drag(lcd.origin.x + 10, lcd.origin.y + 10, lcd.origin.x + 110, lcd.origin.y + 10);   // 1 s + 1 s
    tapOn(app.popup.okButton);
    assertEquals(3.0f, app.waveEditor.sound.getLengthSec(), 1e-3);
    assertEquals(0, peak(0.51f, 2.49f), 1e-4);
  }

  @Test
  public void setsTheVolumeChosenInItsPopup() {
    tap(1056, BAR_Y);   // volume
    frames(5);
    final Rect lcd = app.popup.limiterLcd.getBounds();
    drag(lcd.origin.x + 60, lcd.origin.y + 10, lcd.origin.x + 10, lcd.origin.y + 10);   // 100 % - 45 % (the first move starts the drag)
    tapOn(app.popup.okButton);
    assertEquals(0.55f, peak(0, 1), 0.01f);
  }

  @Test
  public void savesTheSoundAndTheSelectionThroughThePopup() throws InterruptedException {
    times.selectionEnd = 0.5f;
    for (String name : Arrays.asList("whole", "part")) {
      tap(1144, TOP_Y);   // save
      assertEquals(AlertType.SAVE_SAMPLE, app.dialogs.getType());
      frames(5);
      play(Arrays.asList("text " + name, "frames 1"));
      if (name.equals("part")) tapOn(app.popup.saveSelectionCheck);
      tapOn(app.popup.okButton);
    }
    final File whole = new File(app.fileBrowser.audioDir, "whole.wav"), part = new File(app.fileBrowser.audioDir, "part.wav");
    assertEquals(44 + 16000, whole.length());
    assertEquals(44 + 8000, part.length());
  }

  // The bar's Load: the screen shows the loaded file's name at once
  @Test
  public void showsTheFileItLoads() throws Exception {
    final File loop = new File(app.fileBrowser.audioDir, "loop.wav");
    assertTrue(KeyboardScreenTest.writeWav(activity.getFilesDir()).renameTo(loop));
    tap(1056, TOP_Y);   // load
    frames(5);
    // the file list's head (a move over it selects nothing yet), then its first row
    touch(MotionEvent.ACTION_DOWN, 340, 598);
    touch(MotionEvent.ACTION_MOVE, 340, 597);
    touch(MotionEvent.ACTION_MOVE, 340, 556);
    touch(MotionEvent.ACTION_UP, 340, 556);
    tapOn(app.popup.okButton);
    // ImportWaveTask's thread gives the editor the sound, then closes its busy popup
    for (int i = 0; i < 1000 && (app.waveEditor.sound == track.sound || app.dialogs.getType() != AlertType.NONE); i++) Thread.sleep(2);
    frames(1);
    assertTrue(screen(), screen().contains("\"loop.wav\""));
  }

  // Record opens the RECORD popup and records the microphone (silence in the engine stand-in)
  // into the audio folder, named as the popup names it, until Done; leaving the screen hands the recording to the track
  @Test
  public void recordsTheMicrophoneUntilDoneAndHandsItToTheTrack() throws InterruptedException {
    final int files = Jni.Xound.getInstance().recorder.getRecAudioFileCount();
    app.song.name = "Song";   // the popup names the take after the song
    final long start = System.nanoTime();
    tap(312, TOP_Y);    // record
    assertTrue(app.recording && app.dialogs.getType() == AlertType.RECORD);
    frames(1);   // the popup is laid out
    Thread.sleep(300);
    tapOn(app.popup.doneButton);
    final float lasted = (System.nanoTime() - start) / 1e9f;
    final Sound sound = app.waveEditor.sound;
    assertFalse(app.recording);
    assertEquals(new File(app.fileBrowser.audioDir, "Song Recording.wav").getPath(), sound.getPath());
    assertTrue(sound.getLengthSec() > 0.25f && sound.getLengthSec() <= lasted + 0.05f);
    assertEquals(0, peak(0, sound.getLengthSec()), 0);
    assertEquals(files + 1, Jni.Xound.getInstance().recorder.getRecAudioFileCount());
    app.showScreen(ViewIds.TRACKS);
    frames(1);
    assertEquals(sound, track.sound);
    assertEquals(1, track.notes.size());
  }

  // With monitoring the song plays along; Done leaves the count-in bar out of the recording
  @Test
  public void leavesTheCountInOutOfAMonitoredRecording() throws InterruptedException {
    app.song.tempo = 240;
    app.song.setBeatsPerBar(2);   // a bar is 0.5 s
    app.settingsChanged.countInBars = 1;
    app.recordingMonitored = true;
    final long start = System.nanoTime();
    tap(312, TOP_Y);    // record
    assertTrue(app.playing);
    frames(1);
    Thread.sleep(800);
    tapOn(app.popup.doneButton);
    final float took = (System.nanoTime() - start) / 1e9f, length = app.waveEditor.sound.getLengthSec();
    assertTrue(length >= 0.8f - 0.5f - 0.01f && length <= took - 0.5f);
  }
}
