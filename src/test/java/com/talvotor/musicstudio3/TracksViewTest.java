package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tracks screen, the first screen, driven by touches: toolbar at y 680..744 (play at x 216),
 * the list from y 624 down in 64 px rows, the track panel at y 16..80 (mute x 16, solo x 88, gain
 * slider x 700..1020).
 */
@RunWith(RobolectricTestRunner.class)
public class TracksViewTest {
  final StartTest s = new StartTest();
  Track track;

  @Before
  public void start() {
    Jni.Xound.getInstance().player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
    s.activity = StartTest.start();
    s.app = s.activity.app;
    track = s.app.song.getSelectedTrack();
    track.setSource(s.app.effects.findInstrumentById(73));
    s.frames(2);
  }

  @Test
  public void theStartShowsTheTracksScreen() {
    assertEquals(ViewIds.TRACKS, s.app.appMode);
    assertTrue(s.app.tracksView.visible);
    final String screen = s.screen();
    assertTrue(screen, screen.contains("tab_tracks") && screen.contains("btn_play_0") && screen.contains("TrackList"));
  }

  // The start song is empty (length 0): the zoom menu's minimap markers sit at its left end
  @Test
  public void theMinimapOfAnEmptySongHasNoNaNPositions() {
    s.app.settingsChanged.animationsEnabled = false;
    s.tap(876, 712);
    s.frames(3);
    final String screen = s.screen();
    assertTrue(screen, screen.contains("menu_minimap") && !screen.contains("NaN"));
  }

  @Test
  public void thePlayButtonPlaysFromThePlayheadAndStops() throws InterruptedException {
    final Note note = track.createNote(36, 0, 4 * s.app.song.ticksPerBar);
    s.app.song.setLength(4L * s.app.song.ticksPerBar);
    s.tap(248, 712);
    assertTrue(s.app.playing);
    Thread.sleep(100);
    s.frames(2);
    assertTrue(s.app.song.playTick > 0);
    assertTrue(Jni.Xound.getInstance().player.isSourcePlaying(track.serial, Constants.kSourceIdAll, note.id, 36));
    s.tap(248, 712);
    assertFalse(s.app.playing);
    // The toolbar shows it stopped away from 0: play normal, pause active (resume)
    final String screen = s.screen();
    assertTrue(screen, screen.contains("btn_play_0") && screen.contains("btn_pause_1"));
  }

  // A drum note's waveform shows the sound's frames for the note's time: about 4000 of a one-second
  // sound at 8000 Hz under a half-second note; a note that goes frees its view's buffer
  @Test
  public void aDrumNotesWaveformCoversTheFramesOfItsTime() throws Exception {
    track.mode = TrackType.DRUM;
    track.sound = Jni.createSound();
    assertTrue(track.sound.setAudioFile(KeyboardScreenTest.writeWav(s.activity.getFilesDir()).getPath()));
    track.createNote(36, 0, s.app.song.secondsToTicks(0.5f));
    s.app.song.setLength(4L * s.app.song.ticksPerBar);
    s.app.tracksView.ruler.targetEnd = 4L * s.app.song.ticksPerBar;
    s.frames(2);
    final java.lang.reflect.Field f = TrackList.class.getDeclaredField("activeNoteViews");
    f.setAccessible(true);
    final SourceState view = (SourceState) ((java.util.Map) f.get(s.app.tracksView.trackList)).values().iterator().next();
    assertEquals(0, view.rangeB.start);
    assertEquals(4000, view.rangeB.length, 200);
    // Once the note is gone its view's GL buffer is deleted
    track.clear();
    s.frames(1);
    assertEquals(false, s.app.layoutScale.bufferTracker.buffers.get(view.colorState.id));
  }

  @Test
  public void aTapOnARowSelectsItsTrack() {
    s.app.song.createTrack();
    s.frames(1);
    s.tap(600, 528);
    assertEquals(1, s.app.song.selectedTrack);
  }

  @Test
  public void muteAndSoloToggleTheSelectedTrack() {
    s.tap(48, 48);
    assertTrue(track.muted);
    s.tap(120, 48);
    assertTrue(track.solo);
    assertFalse(track.muted);
    assertEquals(1, s.app.song.soloCount);
  }

  @Test
  public void theLeftHalfOfTheAddButtonAddsAnInstrumentTrack() {
    s.tap(40, 520);
    assertEquals(2, s.app.song.tracks.size());
    assertEquals(1, s.app.song.selectedTrack);
    assertEquals(TrackType.INSTRUMENT, s.app.song.getSelectedTrack().mode);
    assertEquals(UndoAction.ADD_TRACK, s.app.lastUndoAction());
  }

  // Slip mended (first commit 2701): the toolbar zoom-in at 4 bars or fewer goes to 192 ticks in
  // TRACKS (48 only for the note editor's fine zoom), as the menu's zoomIn does
  @Test
  public void theToolbarZoomInShowsOneBeatSpanOf192TicksInTracks() {
    s.app.song.setLength(8L * s.app.song.ticksPerBar);
    final TimelineState ruler = s.app.tracksView.ruler;
    ruler.targetStart = 0;
    ruler.targetEnd = 4L * s.app.song.ticksPerBar;
    s.frames(1);
    s.tap(944, 712);
    assertEquals(192, ruler.targetEnd - ruler.targetStart);
  }

  // The selected track sounds on the right, another the same note on the left: after the drag
  // the right side is the quieter by the new gain
  @Test
  public void theGainSliderPushesTheVolumeToTheEnginesPlayer() throws InterruptedException {
    final Track other = s.app.song.createTrack();
    other.setSource(track.source);
    track.pan = 1;
    other.pan = -1;
    track.createNote(36, 0, 4 * s.app.song.ticksPerBar);
    other.createNote(36, 0, 4 * s.app.song.ticksPerBar);
    s.app.song.setLength(4L * s.app.song.ticksPerBar);
    s.app.play();
    Thread.sleep(100);
    s.frames(2);
    s.drag(860, 48, 702, 48);
    Thread.sleep(150);
    s.frames(2);
    final float[] out = new float[2 * 2048];
    Jni.Xound.getInstance().render(out, 2048);
    assertTrue(track.volume < 0.1f);
    assertTrue(peak(out, 1) < 0.2f * peak(out, 0));
  }

  static float peak(float[] stereo, int channel) {
    float p = 0;
    for (int i = channel; i < stereo.length; i += 2) p = Math.max(p, Math.abs(stereo[i]));
    return p;
  }
}
