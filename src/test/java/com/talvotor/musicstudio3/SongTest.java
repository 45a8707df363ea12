/*
 * Exercises Song through AppModel with a fresh song and two test instruments: MIDI import and
 * export, project file save and load, playback timing, undo, track colour, moving notes, grid
 * selection, quantizing and recorded bends. setUp writes a one-second sine WAV and gives each
 * instrument a single clip that covers keys 0 to 84, so every imported or created note has a
 * sound. The static helpers build the WAV and MIDI files byte by byte with little- and big-endian
 * writers, and notes turns a song into sorted strings so that two songs can be compared as plain
 * lists.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The song model through AppModel: MIDI in and out, the project file, playback and undo. */
@RunWith(RobolectricTestRunner.class)
public class SongTest {
  AppModel app;
  File dir;

  @Before
  public void setUp() throws Exception {
    app = StartTest.start().app;
    dir = app.context.getCacheDir();
    // A fresh song, so no tracks from the started app are carried into a test.
    app.song = new Song(app.layoutScale, app.effects);
    // Instruments 73 (GM program 1) and 100 (new tracks) in place of the shipped ones, one clip over
    // every key
    final File tone = wav(new File(dir, "tone.wav"));
    app.effects.instruments.clear();
    for (int id : new int[] {73, 100}) {
      final ClipTrack instrument = new ClipTrack();
      instrument.lastUpdate = id;
      instrument.label = "Instrument " + id;
      instrument.keys = new int[] {id == 73 ? 1 : 2};
      instrument.zoomX = 1;
      instrument.panX = 0.2f;
      instrument.enabled = true;
      instrument.setHighNote(84);
      final Clip clip = instrument.addClip();
      clip.baseKey = 36;
      clip.range.start = 0;
      // Range start 0 with length 85 spans keys 0 to 84, which matches the high note set above.
      clip.range.length = 85;
      clip.sound.setAudioFile(tone.getPath());
      app.effects.instruments.add(instrument);
    }
  }

  /**
   * Writes 44100 samples of 8000 times sin(i * 0.06), each as two little-endian bytes, behind a
   * 44-byte header; the data size is frames * 2 and the RIFF size is 36 plus that.
   */
  static File wav(File file) throws Exception {
    final int frames = 44100;
    final ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write("RIFF".getBytes()); le(b, 36 + frames * 2, 4); b.write("WAVEfmt ".getBytes());
    le(b, 16, 4); le(b, 1, 2); le(b, 1, 2); le(b, 44100, 4); le(b, 88200, 4); le(b, 2, 2); le(b, 16, 2);
    b.write("data".getBytes()); le(b, frames * 2, 4);
    for (int i = 0; i < frames; i++) le(b, (int) (8000 * Math.sin(i * 0.06)), 2);
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.toByteArray()); }
    return file;
  }

  static void le(ByteArrayOutputStream b, int v, int n) {
    // Writes the n low-order bytes of v, lowest first; write keeps only the low eight bits of each
    // shifted value, so le(b, 0x0102, 2) writes 0x02 and then 0x01.
    for (int i = 0; i < n; i++) b.write(v >> (8 * i));
  }

  static void be(ByteArrayOutputStream b, long v, int n) {
    // The same as le but highest byte first, which is the order MIDI uses.
    for (int i = n - 1; i >= 0; i--) b.write((int) (v >> (8 * i)));
  }

  /**
   * Writes a 4-byte chunk tag, then the number of data bytes as four big-endian bytes, then each
   * value as one byte.
   */
  static void chunk(ByteArrayOutputStream file, int... data) {
    be(file, 0x4D54726BL, 4);
    be(file, data.length, 4);
    for (int d : data) file.write(d);
  }

  // Format 1, 96 ticks per quarter: a tempo track (100 bpm, 6/8), then two note tracks. The second
  // note of track 1 is MIDI 108 (the top pitch 84), and track 2's note bends up and down.
  static File midi(File file) throws Exception {
    final ByteArrayOutputStream b = new ByteArrayOutputStream();
    be(b, 0x4D546864L, 4); be(b, 6, 4); be(b, 1, 2); be(b, 3, 2); be(b, 96, 2);
    chunk(b, 0, 0xFF, 0x58, 4, 6, 3, 24, 8, 0, 0xFF, 0x51, 3, 0x09, 0x27, 0xC0, 0, 0xFF, 0x2F, 0);
    chunk(b, 0, 0xC0, 0, 0, 0x90, 60, 100, 0x60, 0x80, 60, 64, 0, 0x90, 108, 90, 0x60, 0x80, 108, 64, 0, 0xFF, 0x2F, 0);
    chunk(b, 0, 0xE1, 0, 0x60, 0, 0x91, 48, 80, 0x60, 0xE1, 0, 0x20, 0x60, 0x81, 48, 64, 0, 0xFF, 0x2F, 0);
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.toByteArray()); }
    return file;
  }

  static LoadResult importMidi(Song song, File file) throws Exception {
    // The file is opened read-only and closed again whether the import succeeds or throws.
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) { return song.importMidi(in); }
  }

  // Each track's notes as "start/length/pitch/velocity/bends", tracks in any order
  static List<String> notes(Song song) {
    final List<String> list = new ArrayList<>();
    for (Track t : song.tracks) {
      final StringBuilder s = new StringBuilder();
      for (Note n : t.notes) {
        s.append(n.start).append('/').append(n.length).append('/').append(n.pitch).append('/').append(n.velocity);
        for (PitchBendPoint p : n.bends) s.append('/').append(p.offset).append(':').append(p.value);
        s.append(' ');
      }
      // Notes are appended in the order t.notes gives them, each followed by a space, which is why
      // the expected strings end in one.
      list.add(s.toString());
    }
    // Sorting lets two songs be compared whatever order their tracks are in.
    Collections.sort(list);
    return list;
  }

  @Test
  public void midiImportAndExportKeepNotesTempoAndSignature() throws Exception {
    final Song song = app.song;
    assertEquals(LoadResult.Success, importMidi(song, midi(new File(dir, "in.mid"))));
    assertEquals(100f, song.tempo, 0.01f);
    assertEquals(3, song.beatsPerBar);   // 6/8 holds three quarters
    assertEquals(2, song.tracks.size());
    final List<String> imported = notes(song);
    // Pitches come in 24 below their MIDI numbers: 60 becomes 36, 48 becomes 24 and 108 becomes
    // 84.
    assertEquals("0/48/36/100 48/48/84/90 ", imported.get(0));
    assertEquals("0/96/24/80/0:8533/48:7850 ", imported.get(1));
    Track top = song.tracks.get(0).getMaxPitch() == 84 ? song.tracks.get(0) : song.tracks.get(1);
    assertEquals(84, top.getMaxPitch());

    // Exported over a longer file, the old tail is gone
    final File out = new File(dir, "out.mid");
    // The target is filled with 5000 bytes first, so if the export left the old tail in place, the
    // file would be longer than a fresh export.
    try (FileOutputStream junk = new FileOutputStream(out)) { junk.write(new byte[5000]); }
    assertEquals(LoadResult.Success, song.exportMidi(out));
    final File fresh = new File(dir, "fresh.mid");
    song.exportMidi(fresh);
    assertEquals(fresh.length(), out.length());

    final Song again = new Song(app.layoutScale, app.effects);
    assertEquals(LoadResult.Success, importMidi(again, out));
    assertEquals(100f, again.tempo, 0.01f);
    assertEquals(3, again.beatsPerBar);
    // Read back again, the exported file gives the same tempo, signature and notes.
    assertEquals(imported, notes(again));
  }

  @Test
  public void projectFileSavedAndLoadedIsTheSameSong() throws Exception {
    final Song song = app.song;
    song.tempo = 93.5f;
    song.setBeatsPerBar(3);
    song.name = "My song";
    final Track keys = song.createTrack();
    keys.setSource(app.effects.findInstrumentById(73));
    keys.setPan(-0.5f);
    keys.solo = true;
    keys.createNote(40, 0, 30).bends.add(new PitchBendPoint(10, 9000));
    keys.createNote(44, 144, 20);
    final Track audio = song.createTrack();
    audio.mode = TrackType.AUDIO;
    audio.sound = Jni.createSound();
    audio.sound.setAudioFile(new File(dir, "tone.wav").getPath());
    audio.createNote(0, 48, 100);
    song.addAutomationPoint(96, 0.25f, 0.5f);
    // addAutomationPoint leaves the point in pendingPoints; copying it into points makes it part
    // of the saved song.
    song.transport.points = song.transport.pendingPoints.toArray(new AutomationPoint[0]);
    song.updateSongLength(true);
    song.looping = true;
    song.setLoopStart(144);
    // The text form taken before saving is compared with the loaded song's.
    final String before = ProjectFileIO.toText(song);

    final File file = new File(dir, "song.xms");
    assertEquals(LoadResult.Success, ProjectFileIO.save(song, file));
    final Song loaded = new Song(app.layoutScale, app.effects);
    assertEquals(LoadResult.Success, ProjectFileIO.load(loaded, file));
    assertEquals(before, ProjectFileIO.toText(loaded));
    // The solo count is rebuilt from the loaded track's solo flag.
    assertEquals(1, loaded.soloCount);
    assertEquals(1, ProjectFileIO.audioTrackCount(file));
    // Both counts are read from the file itself: one audio track, referencing tone.wav.
    assertEquals(Collections.singleton(new File(dir, "tone.wav")), ProjectFileIO.referencedFiles(file));
  }

  @Test
  public void playingStartsAndStopsTheNotesAtTheirTicks() {
    final Track track = app.song.createTrack();
    track.setSource(app.effects.findInstrumentById(73));
    final Note first = track.createNote(36, 0, 24);
    final Note second = track.createNote(48, 48, 24);
    app.song.updateSongLength(true);
    final Jni.Player player = Jni.Xound.getInstance().player;
    app.play();
    // At tick 10 the first note (ticks 0 to 24) is sounding and the second (from 48) has not
    // started yet.
    app.advancePlayback(10);
    assertTrue(player.isSourcePlaying(track.serial, 73, first.id, 36));
    assertFalse(player.isSourcePlaying(track.serial, 73, second.id, 48));
    // At tick 60 the first note has ended at 24 and the second, from 48 to 72, is sounding.
    app.advancePlayback(50);
    Jni.Xound.getInstance().render(new float[2 * 22050], 22050);   // the release runs out
    assertFalse(player.isSourcePlaying(track.serial, 73, first.id, 36));
    assertTrue(player.isSourcePlaying(track.serial, 73, second.id, 48));
    app.stop();
    Jni.Xound.getInstance().render(new float[2 * 22050], 22050);
    // With the Constants ids in every slot, this checks that nothing at all is still playing.
    assertFalse(player.isSourcePlaying(Constants.kSourceIdAllButNil, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll));
    assertFalse(app.playing);
  }

  @Test
  public void undoRestoresTheSongBeforeAnEdit() {
    final Track track = app.song.createTrack();
    track.createNote(40, 0, 30);
    // The snapshot is pushed before the edit, so it holds the one note.
    app.pushUndo(UndoAction.ADD_NOTES, 0);
    app.song.tracks.get(0).createNote(41, 48, 30);
    assertEquals(UndoAction.ADD_NOTES, app.lastUndoAction());
    app.undo();
    assertEquals(1, app.song.tracks.get(0).notes.size());
    assertEquals(1, app.redoCount());
    app.undo();   // nothing left to undo: the edit comes back
    assertEquals(2, app.song.tracks.get(0).notes.size());
  }

  @Test
  public void aTrackAddedAfterAGreyTrackGetsAColour() {
    app.song.createTrack().color = new com.talvotor.musicstudio3.graphics.Color(0.5f, 0.5f, 0.5f);
    final com.talvotor.musicstudio3.graphics.Color next = app.song.createTrack().color;
    // A grey colour has equal red and blue, so unequal ones show the new track was not made grey
    // as well.
    assertTrue(next.red != next.blue);
  }

  @Test
  public void movingNotesLeftStopsAtTickZero() {
    final Track track = app.song.createTrack();
    track.createNote(40, 100, 30);
    // A shift of -200 on a note at 100 would end at -100, and it is held at 0 instead.
    app.song.shiftSelectedNotes(-200);
    assertEquals(0, track.notes.first().start);
  }

  // In BARS, an audio clip sounding over both selected bars is one selected note
  @Test
  public void aClipOverTwoSelectedBarsIsSelectedOnce() {
    final Track track = app.song.createTrack();
    track.mode = TrackType.AUDIO;
    // The clip runs 10 ticks into the second bar.
    track.createNote(60, 0, app.song.ticksPerBar + 10);
    app.song.updateSongLength(true);
    track.toggleSelection(0);
    track.toggleSelection(1);
    track.selectInGrid();
    // Selecting bars 0 and 1 picks the clip once, not once per bar.
    assertEquals(1, track.getSelectedIndices().length);
  }

  // A start 2 ticks past a sixteenth (12 ticks) moves back onto it, and the end onto the grid too
  @Test
  public void quantizingStartsAndEndsPutsBothOnTheGrid() {
    final Track track = app.song.createTrack();
    track.createNote(60, 26, 20);
    track.quantize(16, true, 1f);
    final Note n = track.notes.first();
    // The end, 26 + 20 = 46, goes to 48, the nearest multiple of 12, so the length becomes 24.
    assertEquals(24, n.start);
    assertEquals(48, n.start + n.length);
  }

  @Test
  public void recordedBendsReachEveryNoteAndHighKeysKeepTheirLength() {
    final Track track = app.song.createTrack();
    track.createNote(30, 0, 10);
    track.addNoteOnEvent(90, 100, 100);   // folded down an octave to 78
    // A bend recorded while the high note is held.
    track.addControlEvent(9000, 110);
    track.addNoteOffEvent(90, 140);
    track.addNoteOnEvent(20, 200, 100);
    track.addControlEvent(9500, 210);
    track.addNoteOffEvent(20, 230);
    // The events are turned into notes only here.
    track.commitEvents();
    Note folded = null, low = null;
    for (Note n : track.notes) {
      if (n.start == 100) folded = n;
      if (n.start == 200) low = n;
    }
    assertEquals(78, folded.pitch);
    // The folded note keeps its held length, 140 - 100 = 40.
    assertEquals(40, folded.length);
    // The low note's last bend is the one recorded while it was held.
    assertEquals(9500, low.bends.get(low.bends.size() - 1).value);
  }
}
