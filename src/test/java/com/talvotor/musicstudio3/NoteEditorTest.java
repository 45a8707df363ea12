package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The note editor (the tracks screen's NOTES mode) on an instrument track, driven by touches. The roll spans y 96..624
 * with a 120 px keyboard; 4 bars (768 ticks) fill x 120..1280; an empty track shows keys 24..48,
 * 22 px each, key k from y 96 + (k - 24) * 22.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {
  final StartTest s = new StartTest();
  Track track;
  PianoRollEditor editor;

  static float x(long tick) { return 120 + tick * 1160f / 768; }

  static float y(int key) { return 96 + (key - 24) * 22 + 11; }

  @Before
  public void open() {
    s.activity = StartTest.start();
    s.app = s.activity.app;
    track = s.app.song.createTrack();
    s.app.song.setLength(768);
    s.app.song.selectedTrack = s.app.song.tracks.indexOf(track);
    s.app.tracksView.ruler.targetEnd = 768;   // NOTES shows the tracks screen's range
    s.frames(1);
    s.tap(264, 48);                         // the track panel's edit notes: the tracks screen's NOTES mode
    assertEquals(ViewMode.NOTES, s.app.tracksView.mode);
    editor = s.app.noteEditor;
  }

  Note note(int pitch, long start, long length) {
    final Note n = track.createNote(pitch, start, length);
    track.deselectAll();
    s.frames(1);
    return n;
  }

  // Two taps on the select button select every note
  void selectAll() {
    s.tap(48, 48);
    s.tap(48, 48);
  }

  // Undo puts back the song state, with new track objects
  Track undone() {
    s.app.undo();
    return track = s.app.song.getSelectedTrack();
  }

  List<Note> notes() {
    final List<Note> list = new ArrayList<>();
    for (Note n : (Iterable<Note>) track.notes) list.add(n);
    return list;
  }

  @Test
  public void drawsNotesWithTheTargetOkAndUndoes() throws Exception {
    assertTrue(s.screen(), s.screen().contains("btn_editnotes_s_0"));
    s.tap(940, 48);                         // edit notes: draw mode with the cursor note
    assertEquals(EditMode.DRAW, editor.mode);
    final Note cursor = track.firstSelected();
    // The target sits on the cursor note, and the OK button beside it adds a note there
    s.tap(x(cursor.start) + 72, y(cursor.pitch) - 40);
    s.tap(1210, 48);                        // OK on the note toolbar: the cursor note goes
    assertEquals(EditMode.SELECT, editor.mode);
    assertEquals(1, track.notes.size());
    assertEquals(cursor.pitch, notes().get(0).pitch);
    assertEquals(s.screen(), 192 / 4, notes().get(0).length);
    assertEquals(0, undone().notes.size());
  }

  @Test
  public void drawTargetKeepsItsOwnPosition() {
    s.tap(940, 48);
    final Note cursor = track.firstSelected();
    final long start = cursor.start;
    final int pitch = cursor.pitch;
    editor.moveSelectedNote();              // the note follows the draw target, which sits on it
    assertEquals(start, track.firstSelected().start);
    assertEquals(pitch, track.firstSelected().pitch);
  }

  @Test
  public void rubberBandSelectsAndAddModeToggles() throws Exception {
    note(30, 0, 48);
    note(32, 192, 48);
    note(40, 384, 48);
    s.drag(x(0) + 2, y(29), x(200), y(33)); // around the first two
    assertEquals(2, track.selectedNoteCount);
    assertFalse(editor.pianoRollView.showSelection);   // the lift ends the band
    s.tap(120, 48);                         // add mode: toggles what the band covers
    s.drag(x(190), y(31), x(400), y(41));
    assertEquals(2, track.selectedNoteCount);
    assertTrue(notes().get(0).selected && !notes().get(1).selected && notes().get(2).selected);
  }

  @Test
  public void selectButtonDoubleTapSelectsAllAndDeleteRemoves() {
    note(30, 0, 48);
    note(31, 96, 48);
    selectAll();
    assertEquals(2, track.selectedNoteCount);
    s.tap(1200, 48);                        // delete
    assertEquals(0, track.notes.size());
    assertEquals(2, undone().notes.size());
  }

  // After the toolbar's undo the editor edits the song's restored track, not the one undo replaced
  @Test
  public void afterAnUndoTheEditorEditsTheSongsTrack() throws InterruptedException {
    note(30, 0, 48);
    note(31, 96, 48);
    selectAll();
    s.tap(1200, 48);                        // delete
    s.tap(452, 712);                        // undo, on UndoTask's thread: both come back
    for (int i = 0; i < 1000 && s.app.redoCount() == 0; i++) Thread.sleep(2);
    synchronized (s.app.lock) { s.frames(1); }
    selectAll();
    s.tap(1200, 48);
    assertEquals(0, s.app.song.getSelectedTrack().notes.size());
  }

  @Test
  public void movesAndTransposesWithSnap() throws Exception {
    note(30, 10, 48);
    selectAll();
    s.tap(480, 48);                         // move; the note toolbar shows
    assertEquals(EditMode.MOVE, editor.mode);
    s.tap(196, 48);                         // 1/4 division: snap on, the note snaps to 0
    assertEquals(0, notes().get(0).start);
    s.drag(x(10), y(30), x(10) + 160, y(32));
    final Note moved = notes().get(0);
    assertEquals(0, moved.start % 48);
    assertTrue(moved.start > 0);
    assertEquals(32, moved.pitch);
    s.tap(1210, 48);                        // OK
    undone();
    assertEquals(30, notes().get(0).pitch);
  }

  // A chord whose top note is on the highest key keeps its shape when dragged further up
  @Test
  public void aChordOnTheTopKeyKeepsItsShapeWhenDraggedUp() {
    note(80, 0, 48);
    note(84, 0, 48);
    s.tap(1172, 712);                       // tracks, then edit notes again: the roll fits the chord
    s.tap(264, 48);
    selectAll();
    s.tap(480, 48);                         // move
    s.drag(x(10), 360, x(10), 660);         // up past the roll's top
    assertEquals(80, notes().get(0).pitch);
    assertEquals(84, notes().get(1).pitch);
  }

  @Test
  public void resizesAndChangesVelocity() throws Exception {
    note(30, 0, 48);
    selectAll();
    s.tap(264, 48);                         // length
    s.drag(x(24), y(30), x(24) + 151, y(30));
    assertEquals(48 + 100, notes().get(0).length, 12);
    s.tap(48 + 256, 48);                    // length off; it stays selected
    s.tap(1210, 48);
    s.tap(336, 48);                         // velocity
    assertEquals(EditMode.VOLUME, editor.mode);
    s.drag(x(24), y(30), x(24), y(30) - 100);
    assertEquals(50, notes().get(0).velocity);
    assertEquals("50", s.app.statusText.toString());
    s.tap(1180, 140);                       // OK
    assertEquals(EditMode.SELECT, editor.mode);
  }

  @Test
  public void quantizeButtonOpensTheNoteLengthDialog() {
    note(30, 0, 48);
    note(31, 96, 48);
    selectAll();
    s.tap(768, 48);
    assertEquals(AlertType.NOTE_LENGTH, s.app.dialogs.current());
    assertEquals("Quantize 2 notes", s.app.dialogs.getTitle());
  }

  @Test
  public void duplicatesAndRepeats() throws Exception {
    note(30, 0, 48);
    selectAll();
    s.tap(552, 48);                         // duplicate: a copy to drag
    assertEquals(2, track.notes.size());
    assertEquals(EditMode.MOVE, editor.mode);
    s.tap(1210, 48);
    selectAll();
    s.tap(620, 48);                         // repeat: the selection again one bar on
    assertEquals(4, track.notes.size());
    assertEquals(192, notes().get(3).start);
  }

  // Draw's OK without drawing leaves no undo step; after a duplicate one undo removes the copy
  @Test
  public void emptyDrawAndDuplicateLeaveOneUndoStep() throws Exception {
    note(30, 0, 48);
    s.tap(940, 48);                         // draw, then OK at once
    s.tap(1210, 48);
    assertEquals(0, s.app.undoCount());
    selectAll();
    s.tap(552, 48);                         // duplicate
    assertEquals(1, s.app.undoCount());
    assertEquals(1, undone().notes.size());
  }

  // A note drawn by dragging the target keeps one undo step, which removes only it
  @Test
  public void aDraggedDrawKeepsItsUndoStep() throws Exception {
    note(30, 0, 48);
    s.tap(940, 48);                         // draw, drag the target, then OK
    final Note cursor = track.firstSelected();
    s.drag(x(cursor.start), y(cursor.pitch), x(cursor.start) + 200, y(cursor.pitch) - 100);
    s.tap(1210, 48);
    assertEquals(2, track.notes.size());
    assertEquals(1, s.app.undoCount());
    assertEquals(1, undone().notes.size());
  }

  // The undo list's Undo in the draw tool closes the draw first, as the toolbar's undo does
  @Test
  public void theUndoListClosesTheDrawFirst() throws Exception {
    s.tap(940, 48);
    s.hold(452, 712, 1.2f);
    s.tap(364, 254);                        // the list's Undo, then where the draw's OK was
    assertEquals(EditMode.SELECT, editor.mode);
    s.tap(1210, 48);
    assertEquals(0, s.app.undoCount() + s.app.redoCount());
  }

  // A move at the right edge scrolls the tracks screen's ruler, which stays there
  @Test
  public void aMoveAtTheRightEdgeScrollsTheRuler() {
    s.app.song.setLength(3072);
    note(30, 10, 48);
    selectAll();
    s.tap(480, 48);
    s.drag(x(10), y(30), 1270, y(30));
    s.frames(10);
    assertTrue(s.app.tracksView.ruler.viewStart > 0);
  }

  // The tracks screen's bar-edit and tracks buttons leave NOTES: the editor closes, the list shows
  @Test
  public void theBarEditAndTracksButtonsLeaveTheEditor() {
    s.tap(1240, 712);                       // bar edit
    assertEquals(ViewMode.BARS, s.app.tracksView.mode);
    assertFalse(editor.active);
    s.tap(1172, 712);                       // tracks
    s.tap(264, 48);                         // the track panel's edit notes again
    assertTrue(editor.active);
    s.tap(1172, 712);
    assertEquals(ViewMode.TRACKS, s.app.tracksView.mode);
    assertFalse(editor.active);
    assertTrue(s.screen(), s.screen().contains("TrackList") && !s.screen().contains("btn_editnotes_s"));
  }

  // Idle (select tapped with nothing selected), a drag on the roll asks for the tracks: NOTES closes
  @Test
  public void theIdleDragLeavesTheEditor() {
    s.tap(48, 48);
    s.drag(640, 200, 640, 500);
    assertEquals(ViewMode.TRACKS, s.app.tracksView.mode);
    assertFalse(editor.active);
  }

  // The add-bar button sits above the bottom bar: delete's right half is delete's, not a new bar
  @Test
  public void theAddBarButtonLeavesDeleteFree() {
    s.tap(1240, 48);
    assertEquals(768, s.app.song.length);
    s.tap(1212, 130);                       // add bar
    assertEquals(960, s.app.song.length);
  }

  @Test
  public void keyStripScrollsTheKeys() throws Exception {
    final float min = editor.pianoRollView.viewMinKey;
    s.drag(60, 300, 60, 280);               // a finger in the keyboard strip
    s.frames(1);
    assertTrue(editor.pianoRollView.viewMinKey > min);
    assertEquals(24, editor.pianoRollView.viewMaxKey - editor.pianoRollView.viewMinKey, 0.01);
  }

  // Slip mended (first commit 581): a bent note louder than 127 takes the last border colour, as
  // its fill does, instead of reading past the colour table
  @Test
  public void aBentNoteAbove127Draws() {
    final Note n = note(30, 0, 96);
    n.velocity = 200;
    n.bends.add(new PitchBendPoint(0, 8192));
    n.bends.add(new PitchBendPoint(48, 12000));
    editor.pianoRollView.needsRedraw = true;
    s.frames(1);
    assertTrue(!editor.pianoRollView.needsRedraw);
  }
}
