/*
 * Tests TrackEditMenu directly, away from the activity's own tracks screen. build replaces the
 * song with a fresh two-track, eight-bar song, places a TimelineState ruler and a TrackList, and
 * activates the menu over them. A tap writes the touch position and start into appInfo and calls
 * handleTouch once, with no down/up pair and no frames. Buttons are reached by reflection on
 * TrackEditMenu's fields and tapped at the centre of their bounds. Selection, clipboard, bar edits
 * and transport automation points are then read back from the song.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.graphics.Clock;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tracks screen's bar edit menu, built as the tracks screen builds it, on a song of two tracks
 * and eight bars: the ruler (125 px a bar from x 120) sits over the list, whose rows are 64 px
 * down from y 600; touches go in through handleTouch.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackEditMenuTest {
  AppModel app;
  TrackEditMenu menu;
  TimelineState ruler;
  Track a, b;
  int bar;

  @Before
  public void build() {
    app = StartTest.start().app;
    app.settingsChanged.animationsEnabled = false;
    // Replacing the song makes each test start with exactly the two tracks created here.
    app.song = new Song(app.layoutScale, app.effects);
    a = app.song.createTrack();
    b = app.song.createTrack();
    // All tick positions below are multiples of this, so the tests hold whatever the song's
    // resolution is.
    bar = app.song.ticksPerBar;
    app.song.setLength(8 * bar);
    ruler = new TimelineState(app);
    ruler.setPosition(new Point(120, 640));
    ruler.setSize(new Size(1000, 40));
    // Eight bars over the ruler's 1000 px gives 125 px a bar, the scale that x() assumes.
    ruler.viewEnd = 8 * bar;
    final TrackList list = new TrackList(app, ruler);
    list.setPosition(new Point(0, 96));
    list.setSize(new Size(1280, 504));
    list.visibleRect = new Rect(0, 96, 1280, 504);
    menu = new TrackEditMenu(app, ruler, list);
    menu.setActive(true);
  }

  /**
   * x(2.5) = 120 + 312.5 = 432.5, the middle of bar 2.
   */
  float x(double bars) { return 120 + (float) bars * 125; }

  /**
   * Gives the centre of a row: row(0) = 568, row(1) = 504 and row(2) = 440.
   */
  float row(int index) { return 600 - 64 * index - 32; }

  void tap(float x, float y) {
    // Position and start are equal, so handleTouch sees a touch that has not moved since it began.
    app.appInfo.touch.position.setXY(x, y);
    app.appInfo.touch.start.setXY(x, y);
    menu.handleTouch();
  }

  void tap(String sprite) throws Exception {
    // A misspelt field name throws NoSuchFieldException, which fails the test.
    final java.lang.reflect.Field f = TrackEditMenu.class.getDeclaredField(sprite);
    f.setAccessible(true);
    final Rect r = ((Sprite) f.get(menu)).getBounds();
    tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
  }

  // Selects a track's notes in the bars, as the screen's drag does
  void select(Track track, int first, int last) {
    // Clears first, then selects each note starting in bars first..last; select(a, 1, 1) covers
    // ticks bar to 2*bar - 1. selectedNoteCount is raised by hand for each selected note.
    app.song.deselectAll();
    for (Note note : track.notes) {
      note.selected = note.start >= first * bar && note.start < (last + 1) * bar;
      if (note.selected) track.selectedNoteCount++;
    }
    // Called after all the flags are set, so it works from the final selection.
    track.syncGridToSelection();
  }

  AutomationPoint point(int tick) {
    final AutomationPoint p = new AutomationPoint();
    p.tick = tick;
    return p;
  }

  int[] points() {
    // Returns only the ticks, so order and values compare as plain ints.
    final AutomationPoint[] points = (AutomationPoint[]) app.song.transport.points;
    final int[] ticks = new int[points.length];
    for (int i = 0; i < ticks.length; i++) ticks[i] = points[i].tick;
    return ticks;
  }

  @Test
  public void aTouchOnARowAnchorsTheSelectionAndOneBelowTheRowsClearsIt() {
    a.createNote(60, bar, 10);
    // Row 1 at x(2.5) is track index 1, bar 2, which becomes the viewport anchor; a non-zero
    // touchTime shows that the press is being timed.
    tap(x(2.5), row(1));
    assertEquals(1, menu.viewport.firstTrack);
    assertEquals(2, menu.viewport.firstBar);
    assertFalse(menu.viewport.filterNotes);
    assertTrue(menu.touchTime != 0);
    assertEquals(1, app.song.getSelectedNoteCount());
    // Rows span 536..600 for row 0 and 472..536 for row 1, so y 150 lies below both but inside the
    // list's rect, which starts at y 96.
    tap(x(2.5), 150);
    assertEquals(0, app.song.getSelectedNoteCount());
    // The add-bar button has its own layer and stays when the menu slides away (147)
    menu.fadeMenu(false);
    assertFalse(menu.bottomBar.parent.visible);
    assertTrue(menu.addBarButton.parent.visible);
  }

  @Test
  public void moveWithSnapPutsTheFirstNoteOnTheNearestBarAndDoneLeaves() throws Exception {
    a.createNote(60, bar + 10, 10);
    // The note at bar + 10 lies in bar 1, so selecting bar 1 takes it.
    select(a, 1, 1);
    tap("moveButton");
    assertEquals(EditMode.MOVE, menu.mode);
    assertEquals(UndoAction.MOVE, app.lastUndoAction());
    // Snap goes off, then on again; turning it back on pulls the note from bar + 10 to bar, the
    // nearest bar line.
    tap("snapToggleButton");
    assertFalse(menu.snapOn);
    tap("snapToggleButton");
    assertEquals(bar, a.notes.first().start);
    tap("doneButton");
    assertEquals(EditMode.SELECT, menu.mode);
  }

  @Test
  public void duplicateAddsACopyAndPicksItUpToMove() throws Exception {
    a.createNote(60, bar, 10);
    tap("duplicateButton");
    assertEquals(2, a.notes.size());
    assertEquals(EditMode.MOVE, menu.mode);
    assertEquals(1, ((Sprite) get("duplicateButton")).frame);
    // Exactly one of the original and the copy is selected.
    assertTrue(a.notes.first().selected != a.notes.last().selected);
  }

  @Test
  public void repeatPutsACopyRightAfterTheSelectedBars() throws Exception {
    a.createNote(60, bar + 5, 10);
    b.createNote(62, 3 * bar, 10);
    select(a, 1, 1);
    tap("repeatButton");
    assertEquals(2, a.notes.size());
    // Repeating bar 1 one bar later moves bar + 5 to 2*bar + 5. b's note in bar 3 was not
    // selected, so b keeps one note.
    assertEquals(2 * bar + 5, a.notes.last().start);
    assertEquals(1, b.notes.size());
    assertEquals(UndoAction.REPEAT, app.lastUndoAction());
  }

  @Test
  public void holdingARowOffersCopyThenPasteAtTheTouchedTrackAndBar() throws Exception {
    a.createNote(60, bar + 5, 10);
    select(a, 1, 1);
    app.appInfo.count = 1;
    tap(x(1.5), row(0));
    // A touchTime set to timeAfter(-1f) makes the task treat the press as already long, so the
    // long-press check runs without waiting.
    menu.touchTime = Clock.timeAfter(-1f);
    new NewTrackDialogTask(menu).run();
    // Before anything is copied, the menu offers copy but not paste.
    assertTrue(menu.copyButton.visible && !menu.pasteButton.visible);
    tap("copyButton");
    assertEquals(1, app.song.clipboardSize);
    // The clipboard holds starts relative to the copied bar, so bar + 5 is stored as 5.
    assertEquals(5, app.song.clipboard[0][0].start);

    tap(x(3.5), row(1));
    menu.touchTime = Clock.timeAfter(-1f);
    new NewTrackDialogTask(menu).run();
    assertTrue(menu.pasteButton.visible);
    final Rect r = menu.pasteButton.getBounds();
    tap(r.origin.x + r.size.width * 0.75f, r.origin.y + r.size.height / 2);
    // Pasting on track b at bar 3 puts the note 5 ticks into bar 3 of b, selected and picked up to
    // move.
    assertEquals(3 * bar + 5, b.notes.first().start);
    assertTrue(b.notes.first().selected);
    assertEquals(EditMode.MOVE, menu.mode);
  }

  @Test
  public void barEditInsertsABarAtTheTouchedBarAndDeletesItAgain() throws Exception {
    a.createNote(60, bar, 10);
    a.createNote(62, 3 * bar, 10);
    // Only the point at bar 3 lies after the insertion point at bar 2, so only that point should
    // shift.
    app.song.transport.points = new AutomationPoint[] {point(bar), point(3 * bar)};
    tap("regionEditButton");
    assertEquals(EditMode.BAR_EDIT, menu.mode);
    tap(x(2.5), row(0));
    menu.refreshButtons();
    tap("regionAddButton");
    // Inserting at bar 2 lengthens the song from 8 to 9 bars and moves the note and point at 3*bar
    // to 4*bar; the note at bar stays.
    assertEquals(9 * bar, app.song.length);
    assertEquals(4 * bar, a.notes.last().start);
    assertEquals(bar, a.notes.first().start);
    assertEquals(4 * bar, points()[1]);
    menu.refreshButtons();
    tap("regionDeleteButton");
    // Deleting bar 2 restores the eight-bar song and moves both back to 3*bar.
    assertEquals(8 * bar, app.song.length);
    assertEquals(3 * bar, a.notes.last().start);
    assertEquals(3 * bar, points()[1]);
    assertEquals(0, app.song.transport.selectedBarCount);
  }

  // Deleting the second of two bars moves the current bar back onto the one that is left
  @Test
  public void deletingTheLastOfTwoBarsPullsTheCurrentBarBack() throws Exception {
    app.song.setLength(2 * bar);
    ruler.viewEnd = 2 * bar;
    tap("regionEditButton");
    tap(870, row(0));                       // bar 1: two bars over 1000 px
    menu.refreshButtons();
    tap("regionDeleteButton");
    assertEquals(bar, app.song.length);
    // currentBar falls from 1 to 0, the only bar left.
    assertEquals(0, get("currentBar"));
  }

  @Test
  public void insertingABarPastTheViewEndScrollsTheViewRight() throws Exception {
    tap("regionEditButton");
    // Bar 6 is selected while all eight bars show; narrowing viewEnd to 4 bars then puts the
    // insertion point past the view.
    tap(x(6.5), row(0));
    ruler.viewEnd = 4 * bar;
    menu.refreshButtons();
    final Rect r = ((Sprite) get("regionAddButton")).getBounds();
    // Clamping to x 1270 keeps the tap on screen if the button sits at the right edge.
    tap(Math.min(r.origin.x + 10, 1270), r.origin.y + 10);
    assertEquals(2 * bar, ruler.viewStart);
    assertTrue(ruler.viewEnd >= 7 * bar);
  }

  Object get(String name) throws Exception {
    final java.lang.reflect.Field f = TrackEditMenu.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(menu);
  }

  @Test
  public void trimCutsTheSongToItsContent() throws Exception {
    // The note runs from bar to 2*bar + 10, ending in bar 2, so trimming keeps bars 0..2, which is
    // three bars.
    a.createNote(60, bar, bar + 10);
    tap("regionEditButton");
    menu.refreshButtons();
    tap("trimButton");
    assertEquals(3 * bar, app.song.length);
    assertEquals(3 * bar, ruler.viewEnd);
    assertEquals(UndoAction.BAR_EDIT, app.lastUndoAction());
  }

  @Test
  public void theMasterRowPicksUpItsBarsPointsSnapsThemToABarAndDropsThemInOrder() throws Exception {
    // With the filter enabled the menu works on the master row, which refreshButtons reports as
    // globalSelection.
    app.audioEngine.filter.setEnabled(true);
    app.song.transport.points = new AutomationPoint[] {point(0), point(bar + 10), point(bar + 20), point(3 * bar)};
    menu.refreshButtons();
    assertTrue(menu.viewport.globalSelection);
    // row(2) lies below the two tracks, on the master row.
    tap(x(1.5), row(2));
    assertTrue(menu.atEnd);
    app.song.transport.selectBar(1);
    menu.refreshButtons();
    tap("moveButton");
    assertEquals(UndoAction.GLOBAL_SELECTION, app.lastUndoAction());
    // Picking bar 1 lifts its two points, bar + 10 and bar + 20, out of the list and leaves 0 and
    // 3*bar.
    assertEquals(2, app.song.transport.pickedEvents.length);
    assertEquals(2, points().length);
    app.song.transport.move(bar / 2 + 20);   // the screen's drag
    tap("snapToggleButton");
    tap("snapToggleButton");
    // Turning snap off and on moves the picked points so they start on bar 2, and the bar
    // selection moves from 1 to 2 with them.
    assertEquals(2 * bar, app.song.transport.startTick());
    assertTrue(app.song.transport.selectedBars[2] && !app.song.transport.selectedBars[1]);
    tap("doneButton");
    assertEquals(0, app.song.transport.pickedEvents.length);
    // Done drops the points back in tick order among the rest.
    assertEquals(java.util.Arrays.toString(new int[] {0, 2 * bar, 2 * bar + 10, 3 * bar}), java.util.Arrays.toString(points()));
  }

  @Test
  public void repeatOnTheMasterRowCopiesItsBarsPointsAfterThemAndSelectsTheCopy() throws Exception {
    app.audioEngine.filter.setEnabled(true);
    app.song.transport.points = new AutomationPoint[] {point(bar + 10), point(3 * bar)};
    app.song.transport.selectBar(1);
    menu.refreshButtons();
    tap("repeatButton");
    // Bar 1's point bar + 10 is copied one bar later to 2*bar + 10, ahead of 3*bar, and the copy's
    // bar 2 becomes selected.
    assertEquals(java.util.Arrays.toString(new int[] {bar + 10, 2 * bar + 10, 3 * bar}), java.util.Arrays.toString(points()));
    assertTrue(app.song.transport.selectedBars[2] && !app.song.transport.selectedBars[1]);
  }
}
