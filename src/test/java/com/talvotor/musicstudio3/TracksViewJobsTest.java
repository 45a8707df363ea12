/*
 * Runs tracks-screen jobs end to end through a StartTest instance. Before each test, start stops
 * every engine source and starts the activity. It puts an instrument on the selected track plus a
 * second track on the same source, sets eight bars, snaps the ruler to show them all and draws
 * three frames. Touches go in as real MotionEvents through StartTest's tap, drag, hold and touch,
 * or through press for multi-pointer events, at the positions the class comment lists. Results are
 * read from the song, ruler, dialogs, engine and the printed screen.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tracks screen's other jobs, by touches from the start on a song of two tracks and eight
 * bars: toolbar at y 712 (loop x 384, undo 452, metronome 520, tempo 588, zoom 876, zoom-in 944,
 * zoom-out 1012, full 1080, bar edit 1240), the ruler y 624..672 from x 120, rows of 64 px from
 * y 624 down, the track panel at y 48 (fx x 192, duplicate 1160, delete 1232, pan 340..580).
 */
@RunWith(RobolectricTestRunner.class)
public class TracksViewJobsTest {
  /**
   * One helper serves every test, and start refills its activity and app fields before each.
   */
  final StartTest s = new StartTest();
  AppModel app;
  TracksView view;
  Track a, b;
  int bar;

  @Before
  public void start() {
    // The engine is a singleton, so stopping every source keeps sound from an earlier test out of
    // this test's playing and render checks.
    Jni.Xound.getInstance().player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.StopNow);
    s.activity = StartTest.start();
    app = s.app = s.activity.app;
    app.settingsChanged.animationsEnabled = false;
    view = app.tracksView;
    a = app.song.getSelectedTrack();
    a.setSource(app.effects.findInstrumentById(73));
    // b uses a's source, so both tracks play the same instrument.
    b = app.addInstrumentTrack(TrackType.INSTRUMENT, a.source);
    bar = app.song.ticksPerBar;
    app.song.setLength(8L * bar);
    // Setting both the targets and the current ends shows bars 0..8 at once instead of easing
    // there.
    view.ruler.targetStart = 0;
    view.ruler.targetEnd = 8L * bar;
    view.ruler.setStart(0);
    view.ruler.setEnd(8L * bar);
    s.frames(3);
  }

  // The ruler shows eight bars, 140 px each, from x 120
  static float x(double bars) { return 120 + (float) bars * 140; }

  Rect bounds(String field) throws Exception {
    final java.lang.reflect.Field f = TracksView.class.getDeclaredField(field);
    f.setAccessible(true);
    return ((Sprite) f.get(view)).getBounds();
  }

  void press(int action, float[] xy) {
    // Pointer i takes xy[2i] and xy[2i+1] with id i, and its y is flipped as in StartTest.touch.
    final int n = xy.length / 2;
    final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = StartTest.HEIGHT - xy[2 * i + 1];
    }
    final long now = SystemClock.uptimeMillis();
    // The multi-pointer obtain form, with no meta or button state, precision 1, device 0, no edge
    // flags, source 0 and flags 0.
    final MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    s.activity.onTouchEvent(e);
    e.recycle();
    s.frames(1);
  }

  void holdThenDrag(float x, float y, float dx, float dy) throws InterruptedException {
    s.touch(MotionEvent.ACTION_DOWN, x, y);
    // 35 steps of 30 ms hold the finger still for about 1.05 s on both clocks before eight moves
    // carry it to the end point.
    for (int i = 0; i < 35; i++) {
      Thread.sleep(30);
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
      s.frames(1);
    }
    for (int i = 1; i <= 8; i++) s.touch(MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8);
    s.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
  }

  @Test
  public void theLoopButtonTogglesLoopingAndTheEndMarkerDragsTheLoopEnd() throws Exception {
    app.song.setLoopStart(0);
    // The loop covers bars 0..4, and rulerDirty is set so the frames place the markers before
    // their bounds are read.
    app.song.setLoopEnd(4L * bar);
    app.rulerDirty = true;
    s.frames(2);
    s.tap(384, 712);
    assertTrue(app.song.looping);
    final Rect end = bounds("loopEndMarker");
    final float x = end.origin.x + end.size.width / 2, y = end.origin.y + end.size.height / 2;
    // 280 px is two bars at 140 px, so the loop end moves from bar 4 to bar 6.
    s.drag(x, y, x + 280, y);
    assertEquals(6L * bar, app.song.loopEnd);
    s.tap(384, 712);
    assertFalse(app.song.looping);
  }

  @Test
  public void draggingTheLoopStartWhileStoppedMovesThePlayheadThere() throws Exception {
    app.song.setLoopEnd(4L * bar);
    s.frames(2);
    final Rect start = bounds("loopStartMarker");
    final float x = start.origin.x + start.size.width / 2, y = start.origin.y + start.size.height / 2;
    // 140 px is one bar, so the loop start moves to bar 1, and with the song stopped the playhead
    // follows it.
    s.drag(x, y, x + 140, y);
    assertEquals(bar, app.song.loopStart);
    assertEquals(bar, app.song.playTick);
  }

  @Test
  public void scrubbingTheRulerMovesThePlayheadAndPreviewsTheNotesThere() {
    b.createNote(40, 2 * bar, bar);
    // After loadAll, the down at x(2) on the ruler puts the playhead on bar 2 and sounds b's key
    // 40, which starts there.
    b.source.loadAll(null);
    s.touch(MotionEvent.ACTION_DOWN, x(2), 640);
    assertEquals(2L * bar, app.song.playTick);
    assertTrue(Jni.Xound.getInstance().player.isSourcePlaying(b.serial, Constants.kSourceIdAll, Constants.kSourceIdAll, 40));
    // Four moves of half a bar each end at bar 4, where the up leaves the playhead.
    for (int i = 1; i <= 4; i++) s.touch(MotionEvent.ACTION_MOVE, x(2 + i * 0.5), 640);
    s.touch(MotionEvent.ACTION_UP, x(4), 640);
    assertEquals(4L * bar, app.song.playTick);
  }

  @Test
  public void scrubbingDuringPlaybackPlaysOnAfterTheRelease() {
    app.play();
    // Playback is running before the drag, and it must still be running after the up.
    s.drag(x(2), 640, x(4), 640);
    assertTrue(app.playing);
  }

  // The tempo popup: the LCD drags from the song's tempo, + steps it, the LCD shows a tapped tempo
  // A new song's first added bar fills the ruler; a song loaded on the projects screen shows whole
  @Test
  public void theRulerShowsANewSongsFirstBarAndALoadedSongWhole() throws Exception {
    final java.io.File file = new java.io.File(app.fileBrowser.mainDir, "Eight.xms");
    // The eight-bar song is saved first so it can be opened again after newProject.
    ProjectFileIO.save(app.song, file);
    // A new song, its ruler 0..0 as at the start
    app.newProject();
    view.ruler.targetEnd = 0;
    view.ruler.setEnd(0);
    s.frames(2);
    final Rect add = view.tracksMode.addBarButton.getBounds();
    s.tap(add.origin.x + 20, add.origin.y + 20);
    // Twenty frames let the ruler ease out to the one added bar.
    s.frames(20);
    assertEquals(bar, view.ruler.viewEnd);
    app.showScreen(ViewIds.PROJECTS);
    app.fileBrowser.openDirectory(app.fileBrowser.mainDir);
    s.frames(1);
    // Finds the centre of the saved file's row, the list's y minus (index + 0.5) rows; the two
    // taps that follow open it.
    final float y = app.projectBrowser.projectList.position.y
        - (app.fileBrowser.items.indexOf(file) + 0.5f) * app.projectBrowser.projectList.rowHeight;
    s.tap(200, y);
    s.tap(200, y);
    // Waits up to about 3 s for the loaded song to reach eight bars.
    for (int i = 0; i < 300 && app.song.length != 8L * bar; i++) Thread.sleep(10);
    app.showScreen(ViewIds.TRACKS);
    s.frames(2);
    assertEquals(8L * bar, view.ruler.viewEnd);
  }

  @Test
  public void theTempoButtonOpensTheTempoDialog() throws InterruptedException {
    s.tap(588, 712);
    assertEquals(AlertType.TEMPO, app.dialogs.getType());
    s.frames(5);
    s.drag(590, 440, 630, 440);
    // The drag, +, - and + taps move the tempo to 140, 141, 140 and 141 in turn. Three 0.3 s holds
    // at 834,438 then give a tapped tempo, whose rounded value must appear quoted on the screen.
    assertEquals(140, app.song.tempo, 0);
    s.tap(768, 442);
    assertEquals(141, app.song.tempo, 0);
    s.tap(396, 426);
    assertEquals(140, app.song.tempo, 0);
    s.tap(795, 470);
    assertEquals(141, app.song.tempo, 0);
    for (int i = 0; i < 3; i++) s.hold(834, 438, 0.3f);
    assertTrue(s.screen().contains("\"" + Math.round(app.song.tempo) + "\""));
  }

  @Test
  public void theMetronomeButtonTogglesTheMetronome() {
    // Records the setting first so the test holds whichever state the start left.
    final boolean was = app.settingsChanged.metronome;
    s.tap(520, 712);
    assertEquals(!was, app.settingsChanged.metronome);
  }

  @Test
  public void aTapOnUndoUndoesAndAHoldOpensTheUndoList() throws InterruptedException {
    // The duplicate button takes the song from two tracks to three, and the undo tap takes it
    // back; the sleep comes before the count is read.
    s.tap(1160, 48);
    assertEquals(3, app.song.tracks.size());
    s.tap(452, 712);
    Thread.sleep(300);
    assertEquals(2, app.song.tracks.size());
    // A 1.2 s hold opens the undo list instead, and with nothing left to undo and one redo it is a
    // redo-only dialog.
    s.hold(452, 712, 1.2f);
    assertEquals(AlertType.REDO_ONLY, app.dialogs.getType());
    assertEquals("Changes to undo: 0, to redo: 1", app.dialogs.getMessage());
    // Undo is disabled here, so the tap changes no track and the dialog stays.
    s.tap(364, 254);    // the disabled Undo
    assertEquals(2, app.song.tracks.size());
    assertEquals(AlertType.REDO_ONLY, app.dialogs.getType());
  }

  // A tap on undo shows what it restores: the tempo label reads the song's tempo again, and the
  // delay takes it
  @Test
  public void aTapOnUndoShowsTheRestoredTempo() {
    s.tap(588, 712);
    // Pressing + and then OK moves the tempo off 120, so the label stops reading 120 bpm until the
    // undo.
    for (Sprite button : new Sprite[] {app.popup.bpmPlusButton, app.popup.okButton}) {
      final Rect r = button.getBounds();
      s.tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
    }
    // The screen listing doubles as the failure message.
    assertFalse(s.screen(), s.screen().contains("\"120 bpm\""));
    s.tap(452, 712);
    assertTrue(s.screen(), s.screen().contains("\"120 bpm\""));
    assertEquals(120, app.effects.delay.getTempo(), 0.01);   // the delay follows the undo
  }

  @Test
  public void theToolbarZoomOutAndFullWidenTheRuler() {
    // Starting from a one-bar target, zoom out gives a four-bar span and full gives all eight
    // bars.
    view.ruler.targetEnd = bar;
    s.frames(1);
    s.tap(1012, 712);
    assertEquals(4L * bar, view.ruler.targetEnd - view.ruler.targetStart);
    s.tap(1080, 712);
    assertEquals(8L * bar, view.ruler.targetEnd);
  }

  @Test
  public void theZoomMenuZoomsAndItsMinimapScrolls() throws Exception {
    s.tap(876, 712);
    s.frames(3);
    final Rect in = bounds("menuZoomIn");
    s.tap(in.origin.x + 30, in.origin.y + 30);
    assertEquals(2L * bar, view.ruler.targetEnd - view.ruler.targetStart);
    // Runs up to 40 frames until the view has eased to the two-bar zoom, so the minimap reflects
    // it.
    for (int i = 0; i < 40 && view.ruler.viewEnd != view.ruler.targetEnd; i++) s.frames(1);
    final Rect map = Layout.rect(Dim.minimap);
    s.tap(map.origin.x + map.size.width * 0.75f, map.origin.y + map.size.height / 2);
    // Three quarters across an eight-bar minimap is bar 6, and centring the two-bar view there
    // starts it near bar 5, within a quarter bar.
    assertEquals(5L * bar, view.ruler.targetStart, bar / 4);
    final Rect out = bounds("menuZoomOut");
    s.tap(out.origin.x + 30, out.origin.y + 30);
    assertEquals(8L * bar, view.ruler.targetEnd - view.ruler.targetStart);
  }

  @Test
  public void oneFingerOnTheTabBarPansTheRulerAndTwoPinchIt() {
    // A two-bar view leaves room to pan, and dragging left from 760 to 700 moves the start past 0.
    view.ruler.targetEnd = 2L * bar;
    s.frames(5);
    s.drag(760, 712, 700, 712);
    assertTrue(view.ruler.targetStart > 0);
    press(MotionEvent.ACTION_DOWN, new float[] {700, 712});
    press(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {700, 712, 760, 712});
    final long span = view.ruler.targetEnd - view.ruler.targetStart;
    // The second pointer goes down at index 1, then each move spreads the two fingers 10 px
    // further apart, and the span must shrink.
    for (int i = 1; i <= 5; i++) press(MotionEvent.ACTION_MOVE, new float[] {700 - 10 * i, 712, 760 + 10 * i, 712});
    assertTrue(view.ruler.targetEnd - view.ruler.targetStart < span);
  }

  // A cancel while two fingers are down lifts both
  @Test
  public void aCancelWithTwoFingersDownLiftsBoth() {
    press(MotionEvent.ACTION_DOWN, new float[] {700, 712});
    press(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {700, 712, 760, 712});
    press(MotionEvent.ACTION_CANCEL, new float[] {700, 712, 760, 712});
    // A cancel with both pointers leaves no touch events queued.
    assertEquals(0, app.appInfo.events.size());
  }

  @Test
  public void theHintShowsOnceAndItsOkClosesIt() {
    // Pending after the first start only
    app.getPreferences().edit().remove("hintsShown").commit();
    // launch skips the preference write that start makes, so this activity sees the first-start
    // state; a further launch then finds the hint no longer pending.
    s.activity = StartTest.launch();
    assertFalse(StartTest.launch().app.tracksView.hintPending);
    app = s.app = s.activity.app;
    view = app.tracksView;
    assertTrue(view.hintPending);
    app.song.setLength(8L * bar);
    // Leaving the tracks screen and returning to it shows the pending hint.
    app.showScreen(ViewIds.KEYBOARD);
    app.showScreen(ViewIds.TRACKS);
    s.frames(2);
    assertTrue(view.hintVisible);
    // A tap away from OK leaves the hint up; only OK closes it, and it does not come back on the
    // next visit.
    s.tap(300, 400);
    assertTrue(view.hintVisible);
    final Rect ok = view.hintOkButton.getBounds();
    s.tap(ok.origin.x + ok.size.width / 2, ok.origin.y + ok.size.height / 2);
    assertFalse(view.hintVisible);
    app.showScreen(ViewIds.KEYBOARD);
    app.showScreen(ViewIds.TRACKS);
    assertFalse(view.hintVisible);
  }

  @Test
  public void theRightHalfOfTheAddButtonAddsAnAudioTrackAndOpensTheBrowser() {
    final Rect add = view.tracksMode.addTrackButton.getBounds();
    // Tapping the right half adds an audio track, selects it and switches to the projects screen.
    s.tap(add.origin.x + add.size.width * 0.75f, add.origin.y + add.size.height / 2);
    assertEquals(3, app.song.tracks.size());
    assertEquals(TrackType.AUDIO, app.song.getSelectedTrack().mode);
    assertEquals(ViewIds.PROJECTS, app.appMode);
  }

  // Nine tracks: after an add the list eases down to the new last track and comes to rest there
  @Test
  public void theListSettlesOnTheAddedTrack() {
    while (app.song.tracks.size() < 8) app.addInstrumentTrack(TrackType.INSTRUMENT, a.source);
    // Eight tracks and 60 frames let the list settle before the ninth track is added.
    s.frames(60);
    final Rect add = view.tracksMode.addTrackButton.getBounds();
    s.tap(add.origin.x + add.size.width / 4, add.origin.y + add.size.height - 2);   // above the menu bar
    assertEquals(9, app.song.tracks.size());
    s.frames(60);
    // After 60 more frames the scroll stays the same across one frame and sits within 1 px of its
    // target.
    final float at = view.trackList.scrollPosition;
    s.frames(1);
    assertEquals(at, view.trackList.scrollPosition, 0);
    assertEquals(view.trackList.targetScroll, at, 1);
  }

  @Test
  public void duplicateCopiesTheSelectedTrackRightAfterIt() {
    a.createNote(50, bar, 10);
    a.volume = 0.5f;
    // The copy goes in at index 1 and is selected, with a's note and volume and a hue 0.05 higher.
    s.tap(1160, 48);
    assertEquals(3, app.song.tracks.size());
    final Track copy = app.song.tracks.get(1);
    assertEquals(1, app.song.selectedTrack);
    assertEquals(1, copy.notes.size());
    assertEquals(0.5f, copy.volume, 0);
    assertEquals(Painter.toHsv(a.color).hue + 0.05f, Painter.toHsv(copy.color).hue, 0.01f);
    assertEquals(UndoAction.DUPLICATE_TRACK, app.lastUndoAction());
  }

  void popupButton(Sprite button) {
    final Rect r = button.getBounds();
    // Popup buttons' bounds are in their parent's space, so they are mapped to the screen before
    // the centre is tapped.
    final Rect p = button.parent.toScreen(r);
    s.tap(p.origin.x + p.size.width / 2, p.origin.y + p.size.height / 2);
  }

  // The list is laid out again as tracks come and go: the add button follows the last row
  @Test
  public void theAddButtonFollowsTheLastRowWhenATrackIsAddedOrDeleted() {
    final float y = view.tracksMode.addTrackButton.getBounds().origin.y;
    // The tap at x 40, 20 px above the add button's bottom edge, adds a track and moves the button
    // down one 64 px row; deleting through the popup moves it back.
    s.tap(40, y + 20);
    assertEquals(y - 64, view.tracksMode.addTrackButton.getBounds().origin.y, 0);
    s.tap(1232, 48);
    s.frames(5);
    popupButton(app.popup.deleteButton);
    assertEquals(y, view.tracksMode.addTrackButton.getBounds().origin.y, 0);
  }

  @Test
  public void deleteAsksDeleteOrClearAndClearEmptiesTheTrack() {
    a.createNote(50, bar, 10);
    // A track with notes makes delete ask EDIT_NOTES, and clear empties a while keeping both
    // tracks.
    s.tap(1232, 48);
    assertEquals(AlertType.EDIT_NOTES, app.dialogs.getType());
    s.frames(5);
    popupButton(app.popup.clearButton);
    assertTrue(a.notes.isEmpty());
    assertEquals(2, app.song.tracks.size());
  }

  // Deleting the last track left (it has notes, so it may be deleted) leaves a track for the
  // keyboard's first row, as a new project does: the keyboard and instruments screens play it
  @Test
  public void deletingTheOnlyTrackLeavesOneForTheKeyboardsFirstRow() {
    app.song.removeTrack(1);
    a.createNote(50, bar, 10);
    s.frames(2);
    s.tap(1232, 48);
    s.frames(5);
    popupButton(app.popup.deleteButton);
    assertEquals(1, app.song.tracks.size());
    // The remaining track is a new one whose lastIndex is 1; showing the keyboard and instruments
    // screens must then draw without throwing.
    assertTrue(app.song.tracks.get(0) != a && app.song.tracks.get(0).lastIndex == 1);
    app.showScreen(ViewIds.KEYBOARD);
    s.frames(2);
    app.showScreen(ViewIds.INSTRUMENTS);
    s.frames(2);
  }

  // The filter row's delete asks "Clear the filter track?": yes deletes the recorded events
  @Test
  public void yesToClearTheFilterTrackDeletesItsEvents() {
    final AutomationPoint p = new AutomationPoint();
    p.tick = bar;
    app.song.transport.points = new AutomationPoint[] {p};
    app.audioEngine.filter.setEnabled(true);
    s.frames(2);
    // Selecting the filter row sends delete to the CLEAR_FILTER question, and OK empties the
    // single point at bar 1.
    view.trackList.filterSelected = true;
    s.frames(2);
    s.tap(1232, 48);
    assertEquals(AlertType.CLEAR_FILTER, app.dialogs.getType());
    s.frames(5);
    popupButton(app.popup.okButton);
    assertEquals(0, ((AutomationPoint[]) app.song.transport.points).length);
  }

  @Test
  public void theFxButtonCyclesTheTracksOutput() {
    // The first fx tap sets transpose to 1, and the second sets it to 3.
    s.tap(192, 48);
    assertEquals(1, a.transpose);
    s.tap(192, 48);
    assertEquals(3, a.transpose);
  }

  @Test
  public void thePanSliderSetsThePanAndPushesItToTheEngine() throws InterruptedException {
    a.createNote(36, 0, 4 * bar);
    app.play();
    Thread.sleep(100);
    s.frames(2);
    // Drags from 460 to 342, near the slider's left end at 340, while a four-bar note sounds,
    // leaving the pan below -0.9.
    s.drag(460, 48, 342, 48);
    Thread.sleep(150);
    s.frames(2);
    assertTrue(a.pan < -0.9f);
    final float[] out = new float[2 * 2048];
    Jni.Xound.getInstance().render(out, 2048);
    // Renders 2048 frames of two channels, and channel 1's peak must stay under a fifth of channel
    // 0's.
    assertTrue(TracksViewTest.peak(out, 1) < 0.2f * TracksViewTest.peak(out, 0));
  }

  @Test
  public void holdingATrackIconThenDraggingDownMovesTheTrack() throws InterruptedException {
    // Row 0's centre is y 624 - 32 = 592, and a long hold there followed by a drag one row down
    // moves a into second place.
    holdThenDrag(36, 592, 0, -64);
    assertTrue(app.song.tracks.get(1) == a);
    assertEquals(2, a.trackNumber);
  }

  @Test
  public void holdingATrackIconThenDraggingSidewaysChangesItsColour() throws InterruptedException {
    final float hue = Painter.toHsv(a.color).hue;
    // A sideways drag after the hold changes the hue but leaves the track order alone.
    holdThenDrag(36, 592, 40, 0);
    assertNotEquals(hue, Painter.toHsv(a.color).hue, 0.01f);
    assertTrue(app.song.tracks.get(0) == a);
  }

  @Test
  public void barsModeSelectsBarsByDragAndMovesThem() {
    a.createNote(50, bar, 10);
    s.tap(1240, 712);
    assertEquals(ViewMode.BARS, view.mode);
    // In BARS mode, dragging from bar 1.5 to 2.5 selects a's bars 1 and 2 but not bar 3.
    s.drag(x(1.5), 592, x(2.5), 592);
    assertTrue(a.selected[1] && a.selected[2] && !a.selected[3]);
    view.barEditor.setTool(BarTool.MOVE);
    // The MOVE tool drags the selection two bars on, taking the note from bar 1 to bar 3.
    s.drag(x(1.5), 592, x(3.5), 592);
    assertEquals(3L * bar, a.notes.first().start);
    // The move is one undo step, saved when MOVE began
    app.undo();
    assertEquals(bar, app.song.tracks.get(0).notes.first().start);
  }

  // From BARS to NOTES only the selected track keeps its bar selection, as its notes
  @Test
  public void notesModeKeepsOnlyTheSelectedTracksBarSelection() {
    a.createNote(50, bar, 10);
    b.createNote(50, bar, 10);
    s.tap(1240, 712);                       // bar edit
    // Both tracks get bar 1 with b selected; after the switch to NOTES, a holds no selected steps,
    // while b keeps bar 1 and its note.
    a.selectBar(1);
    b.selectBar(1);
    app.song.selectedTrack = 1;
    view.setMode(ViewMode.NOTES);
    assertEquals(0, a.selectedSteps);
    assertTrue(b.selected[1] && b.notes.first().selected);
  }

  @Test
  public void aTapInBarsModeAfterADragStartsANewSelection() {
    s.tap(1240, 712);
    // After the drag selection, a tap on bar 4 replaces it.
    s.drag(x(1.5), 592, x(2.5), 592);
    s.tap(x(4.5), 592);
    assertTrue(a.selected[4] && !a.selected[1]);
  }

  // BARS bar edit: a bar inserted into a song shown whole widens the view to it, and it stays so
  @Test
  public void insertingABarKeepsTheViewItWidenedTo() {
    s.tap(1240, 712);
    // With BARS on, the panel button at 1096,48, a tap on bar 2 and one just left of bar 2's line
    // at y 128 insert a bar, taking the song from 8 to 9 bars.
    s.tap(1096, 48);
    s.tap(x(2.5), 592);
    s.tap(x(2) - 4, 128);
    assertEquals(9L * bar, app.song.length);
    s.frames(20);
    assertEquals(9L * bar, view.ruler.viewEnd);
  }

  // BARS repeat of the last bar: the view widens to the copy past the old end, and it stays so
  @Test
  public void repeatingTheLastBarKeepsTheViewItWidenedTo() {
    // A note in the last bar, repeated, extends past the old eight-bar end; the widened viewEnd
    // must hold over 20 frames.
    a.createNote(60, 7L * bar + 5, 10);
    s.tap(1240, 712);
    s.tap(x(7.5), 592);
    s.tap(560, 48);                         // repeat
    final long widened = view.ruler.viewEnd;
    s.frames(20);
    assertTrue(widened > 8L * bar && view.ruler.viewEnd == widened);
  }

  @Test
  public void aBarsDragHeldAtTheRulersRightEdgeScrollsItOn() {
    view.ruler.targetEnd = 4L * bar;
    // A four-bar view, eased in over up to 40 frames, leaves room to scroll right.
    for (int i = 0; i < 40 && view.ruler.viewEnd != view.ruler.targetEnd; i++) s.frames(1);
    s.tap(1240, 712);
    s.touch(MotionEvent.ACTION_DOWN, 800, 592);
    s.touch(MotionEvent.ACTION_MOVE, 1210, 592);
    // Records the view start after the move to x 1210, near the ruler's right end at 1240, so
    // further scrolling during the still frames shows.
    final long moved = view.ruler.viewStart;
    s.frames(20);
    s.touch(MotionEvent.ACTION_UP, 1210, 592);
    // Held still at the edge it scrolls on
    assertTrue(view.ruler.viewStart > moved && view.ruler.targetStart == view.ruler.viewStart);
  }

  // InstrumentsTab's row 2 asks to enable a second keyboard row: OK gives it a track of its own
  @Test
  public void okToASecondKeyboardRowAddsItsTrack() {
    app.showScreen(ViewIds.INSTRUMENTS);
    s.frames(2);
    // On the instruments screen this tap asks to enable a second keyboard row, and OK gives two
    // rows plus a third track, which becomes selected.
    s.tap(1060, 60);
    assertEquals(AlertType.ENABLE_SECOND_ROW, app.dialogs.getType());
    s.frames(5);
    popupButton(app.popup.okButton);
    assertEquals(2, app.keyboard.rowCount);
    assertEquals(3, app.song.tracks.size());
    assertTrue(app.song.getTrack(2) == app.song.tracks.get(2));
    assertEquals(2, app.song.selectedTrack);
  }

  @Test
  public void aLongPressInBarsModeOffersCopy() throws InterruptedException {
    a.createNote(50, bar, 10);
    s.tap(1240, 712);
    s.tap(x(1.5), 592);
    // The tap selects bar 1, and a 1.2 s hold there brings up copy; tapping it puts one bar in the
    // clipboard.
    s.hold(x(1.5), 592, 1.2f);
    assertTrue(view.barEditor.copyButton.visible);
    final Rect copy = view.barEditor.copyButton.getBounds();
    s.tap(copy.origin.x + copy.size.width / 2, copy.origin.y + 10);
    assertEquals(1, app.song.clipboardSize);
  }
}
