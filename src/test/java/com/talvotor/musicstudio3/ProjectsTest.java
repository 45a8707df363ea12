/*
 * Exercises the projects screen end to end: before each test, setUp starts the app and writes a
 * fixed set of files into its folders (two songs, a MIDI file, a WAV file, a folder holding a WAV
 * and a beat). Tests then open a folder, find a file's row by its place in the file browser's
 * items and tap that row's middle in the list. Loads take two quick taps and run on a thread of
 * their own, so load joins that thread and polls frames until the busy popup is gone. A StartTest
 * object is held as a helper, not as a superclass, and shares the activity and app so its touches
 * and frames act on the same screen.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Checkbox;
import com.talvotor.musicstudio3.graphics.widgets.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The projects screen's jobs, each from the start through touches on files made here: two songs,
 * a MIDI file, a WAV file, a beat and a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
  /**
   * The helper's touch, tap, frame, screen and play methods read its activity and app fields,
   * which setUp fills before any of them is called.
   */
  final StartTest s = new StartTest();
  XMSActivity activity;
  AppModel app;
  FileBrowser files;
  ProjectBrowser browser;

  @Before
  public void setUp() throws Exception {
    // start is static, so its activity is stored both here and in the helper.
    activity = s.activity = StartTest.start();
    app = s.app = activity.app;
    files = app.fileBrowser;
    browser = app.projectBrowser;
    // Song sizes that later tests count on: Alpha has 2 tracks of 3 notes, Beta 1 track of 5,
    // Tune.mid 3 tracks of 4 (12 notes), and Groove, in the beats folder, 1 drum track of 8.
    save(song(2, 3, false), new File(files.mainDir, "Alpha.xms"));
    save(song(1, 5, false), new File(files.mainDir, "Beta.xms"));
    song(3, 4, false).exportMidi(new File(files.mainDir, "Tune.mid"));
    wav(new File(files.audioDir, "kick.wav"));
    new File(files.mainDir, "Folder").mkdirs();
    wav(new File(files.mainDir, "Folder/snare.wav"));
    save(song(1, 8, true), new File(files.beatsDir, "Groove.xms"));
  }

  /**
   * Builds an unsaved song in which every track starts on instrument 73, the one the tests treat
   * as the default piano. For a beat, the track's source is then set to each instrument whose
   * firstIndex is the drum kit, so the last such instrument found wins. Note i starts at tick i*48
   * and lasts 24 ticks, with pitch 60+i at velocity 100. Three notes therefore start at ticks 0,
   * 48 and 96 with pitches 60, 61 and 62.
   */
  Song song(int tracks, int notes, boolean beat) {
    final Song song = new Song(app.layoutScale, app.audioEngine);
    for (int t = 0; t < tracks; t++) {
      final Track track = song.createTrack();
      track.setSource(app.audioEngine.findInstrumentById(73L));
      if (beat) {
        for (ClipTrack c : app.audioEngine.instruments) {
          if (c.firstIndex == InstrumentTypes.DRUM_KIT) track.setSource(c);
        }
      }
      final ArrayList<Note> list = new ArrayList<>();
      for (int i = 0; i < notes; i++) {
        final Note n = new Note(i * 48L);
        n.length = 24;
        n.pitch = 60 + i;
        n.velocity = 100;
        list.add(n);
      }
      track.addNotes(list);
    }
    return song;
  }

  static void save(Song song, File file) {
    // A failed write fails setUp at once, rather than surfacing later as a missing row.
    assertEquals(LoadResult.Success, ProjectFileIO.save(song, file));
  }

  /**
   * Writes a minimal 16-bit mono PCM WAV: a 44-byte header and n = 4410 samples at 44100 Hz, which
   * is 0.1 s. The RIFF size is 36 + 8820 = 8856 bytes. The byte rate is 88200 (44100 * 2) and the
   * block align is 2. The samples form a rising ramp i*7, whose largest value, 30863, still fits
   * in a short.
   */
  static void wav(File file) throws Exception {
    final int n = 4410;
    final ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(2 * n);
    for (int i = 0; i < n; i++) b.putShort((short) (i * 7));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(b.array());
    }
  }

  void frames(int n) { s.frames(n); }

  void touch(int action, float x, float y) { s.touch(action, x, y); }

  void tap(float x, float y) { s.tap(x, y); }

  /**
   * Taps the middle of the button, found from its bounds' origin plus half their size.
   */
  void tap(Checkbox button) {
    final Rect r = button.getBounds();
    tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
  }

  // The row's middle, with the list at the top of its range
  void tapRow(int row) {
    // Row 0's middle lies half a row height below the list's y position. With a 40-unit row, for
    // example, row 2 is tapped at position.y - 100.
    tap(200, browser.projectList.position.y - (row + 0.5f) * browser.projectList.rowHeight);
  }

  /**
   * Returns the index of the item with that name in the file browser's items, or -1 if there is
   * none. The tests rely on that index matching the row's place in the list.
   */
  int row(String name) {
    for (int i = 0; i < files.items.size(); i++) {
      if (files.items.get(i).getName().equals(name)) return i;
    }
    return -1;
  }

  /**
   * Shows the projects screen and runs a frame both before and after reading the folder, so the
   * list rows exist and are up to date before any tap.
   */
  void open(File dir) {
    app.showScreen(ViewIds.PROJECTS);
    frames(1);
    files.openDirectory(dir);
    frames(1);
  }

  void select(String name) {
    tapRow(row(name));
  }

  // Two quick taps open the row
  void load(String name) throws InterruptedException {
    select(name);
    // The threads are listed before the second tap, so that only threads started by that tap are
    // joined.
    final java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
    select(name);
    // The second tap starts the load on a thread of its own
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Only new threads with the default "Thread-" name are joined, for up to ten seconds each.
      if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
    }
    // The load may still post its result through frames, so frames run until the busy popup has
    // gone.
    waitFor(() -> app.dialogs.getType() != AlertType.BUSY);
  }

  /**
   * Checks the condition up to 300 times, sleeping 10 ms and running one frame between checks,
   * which is about three seconds plus frame time. The final assert turns a timeout into a test
   * failure.
   */
  void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      frames(1);
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Reads a private ProjectBrowser field by reflection; any reflective failure is rethrown as an
   * AssertionError, so a renamed field fails the test.
   */
  Object field(String name) {
    try {
      final java.lang.reflect.Field f = ProjectBrowser.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(browser);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  String screen() { return s.screen(); }

  String status() {
    return ((Label) field("statusText")).text;
  }

  @Test
  public void listsFoldersAndFilesWithIconsAndInfo() {
    open(files.mainDir);
    // The audio folder is listed first, ahead of the files in the main folder.
    assertEquals("Audio", browser.projectList.items.get(0).title);
    final int alpha = row("Alpha.xms");
    assertEquals(ProjectBrowser.iconIndex(FileType.Project), browser.projectList.items.get(alpha).iconIndex);
    assertEquals(ProjectBrowser.iconIndex(FileType.Midi), browser.projectList.items.get(row("Tune.mid")).iconIndex);
    // The folder's info counts what is inside it: only snare.wav.
    assertEquals("1 item", browser.projectList.items.get(row("Folder")).data);
    select("Tune.mid");
    assertTrue(screen().contains("row \"Tune.mid\""));
    assertEquals("Tune.mid", status());
    // After a selection, the clock label shows the row's place and the total count, in the form "N
    // of M".
    assertTrue(((Label) field("clockText")).text.matches("\\d+ of \\d+"));
  }

  // With an instrument track selected the view shows the instruments tab, not the waveform tab
  @Test
  public void anInstrumentTrackShowsTheInstrumentsTab() {
    // This holds for the song the app starts with, before any file is loaded.
    assertEquals(TrackType.INSTRUMENT, app.song.getSelectedTrack().mode);
    open(files.mainDir);
    assertTrue(screen().contains("tab_instr_2"));
    assertFalse(screen().contains("tab_waveform_0"));
  }

  @Test
  public void opensAndLeavesAFolder() throws Exception {
    open(files.mainDir);
    select("Folder");
    // Taps 600 ms apart still open a folder, unlike a beat, where a slow second tap plays the
    // preview.
    Thread.sleep(600);
    select("Folder");
    assertEquals(new File(files.mainDir, "Folder"), files.currentDir);
    // Inside a folder, row 0 is the parent entry, so the folder's own files begin at row 1.
    assertEquals(FileType.ParentDir, files.typeAt(0));
    assertEquals("snare.wav", browser.projectList.items.get(1).title);
    // Tapping the parent row twice goes back up to the main folder.
    tapRow(0);
    Thread.sleep(600);
    tapRow(0);
    assertEquals(files.mainDir, files.currentDir);
  }

  @Test
  public void selectingAnAudioFilePlaysItsPreview() {
    final File kick = new File(files.audioDir, "kick.wav");
    // Robolectric's shadow player is given 100 ms of media info for the file, with no preparation
    // delay, so the preview player can take the file as its source.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.context, Uri.fromFile(kick)),
        new ShadowMediaPlayer.MediaInfo(100, 0));
    open(files.audioDir);
    select("kick.wav");
    assertNotNull(browser.player);
    assertEquals(DataSource.toDataSource(app.context, Uri.fromFile(kick)), Shadows.shadowOf(browser.player).getDataSource());
  }

  @Test
  public void aSlowSecondTapOnABeatPlaysItsPreviewNotTheBeat() throws Exception {
    // Only the file's presence and name matter for the preview: the mp3 named after the beat in
    // the preview folder holds WAV bytes.
    final File mp3 = new File(files.previewDir, "Groove.mp3");
    wav(mp3);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.context, Uri.fromFile(mp3)),
        new ShadowMediaPlayer.MediaInfo(100, 0));
    open(files.beatsDir);
    select("Groove.xms");
    select("Groove.xms");
    // Two quick taps load the beat and start no preview.
    assertNull(browser.player);
    Thread.sleep(600);
    select("Groove.xms");
    assertEquals(DataSource.toDataSource(app.context, Uri.fromFile(mp3)), Shadows.shadowOf(browser.player).getDataSource());
  }

  @Test
  public void newAsksFirstWhenTheSongHasUnsavedNotes() throws Exception {
    open(files.mainDir);
    load("Alpha.xms");
    // The modified flag alone decides whether New asks first; the loaded notes play no part in it.
    app.modified = true;
    tap((Checkbox) field("newButton"));
    assertEquals(AlertType.NEW_SONG, app.dialogs.getType());
    assertEquals(2, app.song.tracks.size());
    // After the popup is dismissed and the modified flag cleared, New goes straight through
    // without asking.
    app.dialogs.dismiss();
    app.modified = false;
    tap((Checkbox) field("newButton"));
    // As at the start: one track, on the keyboard's first row
    assertEquals(1, app.song.tracks.size());
    assertEquals(app.song.tracks.get(0), app.song.getTrack(1));
    assertEquals("", app.song.name);
  }

  @Test
  public void loadsAProject() throws Exception {
    open(files.mainDir);
    load("Beta.xms");
    assertEquals(1, app.song.tracks.size());
    assertEquals(5, app.song.tracks.get(0).notes.size());
    // The loading thread reports it; the tap's own row info may follow on the status line
    assertEquals("Beta.xms loaded.", Events.textEvent23.text);
    assertFalse(app.modified);
  }

  // A song naming an instrument of an unowned package loads with the default piano in its place
  @Test
  public void aSongGetsNoUnownedInstrument() throws Exception {
    final Song song = song(1, 2, false);
    // The instrument is set on the song before it is saved, so the file names it and the load must
    // replace it.
    song.tracks.get(0).setSource(ShopTest.instrument(app, "Violin", 1));
    // refresh runs after the instrument is added, so the audio engine lists it.
    app.audioEngine.refresh();
    save(song, new File(files.mainDir, "Gamma.xms"));
    open(files.mainDir);
    load("Gamma.xms");
    assertEquals(73L, app.song.tracks.get(0).sourceLength);
  }

  // An audio track naming an instrument not installed here loads without one; with it selected
  // the add button's left half still adds an instrument track, with the default piano
  @Test
  public void aTrackIsAddedBesideAnAudioTrackWithAMissingInstrument() throws Exception {
    final Song song = song(1, 0, false);
    song.tracks.get(0).mode = TrackType.AUDIO;
    // 999 is an id that no installed instrument has.
    song.tracks.get(0).sourceLength = 999L;
    save(song, new File(files.mainDir, "Gamma.xms"));
    open(files.mainDir);
    load("Gamma.xms");
    app.showScreen(ViewIds.TRACKS);
    frames(2);
    final Rect add = app.tracksView.tracksMode.addTrackButton.getBounds();
    // A quarter of the button's width from its left edge lies in its left half.
    tap(add.origin.x + add.size.width / 4, add.origin.y + add.size.height / 2);
    assertEquals(2, app.song.tracks.size());
    assertEquals(73L, app.song.getSelectedTrack().sourceLength);
  }

  // A hand-made track type outside 1 and 2, or a line that can't be read, makes the file damaged;
  // no track, not even one read before it, keeps an unowned instrument
  @Test
  public void aDamagedSongGetsNoUnownedInstrument() throws Exception {
    final Song song = song(2, 2, false);
    for (Track t : song.tracks) t.setSource(ShopTest.instrument(app, "Violin", 1));
    app.audioEngine.refresh();
    final String text = ProjectFileIO.toText(song);
    // The last "track\t1\t" is the second track's header. Its 8 characters are replaced with
    // "track\t3\t" for Gamma, while Delta is cut off there and ends with an unreadable note line.
    final int second = text.lastIndexOf("track\t1\t");
    try (FileOutputStream out = new FileOutputStream(new File(files.mainDir, "Gamma.xms"))) {
      out.write((text.substring(0, second) + "track\t3\t" + text.substring(second + 8)).getBytes("UTF-8"));
    }
    try (FileOutputStream out = new FileOutputStream(new File(files.mainDir, "Delta.xms"))) {
      out.write((text.substring(0, second) + "note\tx\n").getBytes("UTF-8"));
    }
    open(files.mainDir);
    load("Gamma.xms");
    assertEquals(AlertType.LOAD_ERROR, app.dialogs.getType());
    // The first track was read before the damage and still may not keep the unowned instrument.
    for (Track t : app.song.tracks) assertTrue(t.source.enabled);
    app.dialogs.dismiss();
    load("Delta.xms");
    assertEquals(AlertType.LOAD_ERROR, app.dialogs.getType());
    for (Track t : app.song.tracks) assertTrue(t.source.enabled);
  }

  // A song file whose first track can't be used shows the load error and leaves one track, on the
  // keyboard's first row, so the keyboard and tracks screens open
  @Test
  public void aSongWithoutAUsableTrackKeepsOneForTheScreens() throws Exception {
    final String text = ProjectFileIO.toText(song(1, 2, false));
    // Here the first and only track header is the one made out of range, so no usable track is
    // left.
    final int first = text.indexOf("track\t1\t");
    try (FileOutputStream out = new FileOutputStream(new File(files.mainDir, "Gamma.xms"))) {
      out.write((text.substring(0, first) + "track\t3\t" + text.substring(first + 8)).getBytes("UTF-8"));
    }
    open(files.mainDir);
    load("Gamma.xms");
    assertEquals(AlertType.LOAD_ERROR, app.dialogs.getType());
    app.dialogs.dismiss();
    // The track left in place sits on the keyboard's first row; the two screen switches after it
    // must run without error.
    assertEquals(app.song.tracks.get(0), app.song.getTrack(1));
    app.showScreen(ViewIds.KEYBOARD);
    frames(2);
    app.showScreen(ViewIds.TRACKS);
    frames(2);
  }

  @Test
  public void loadsAMidiFileAsANewSong() throws Exception {
    open(files.mainDir);
    load("Tune.mid");
    int notes = 0;
    for (Track t : app.song.tracks) notes += t.notes.size();
    // 3 tracks of 4 notes each; the song's name is the file name without .mid.
    assertEquals(12, notes);
    assertEquals("Tune", app.song.name);
    // Its three tracks alone, looped from 0 to the song's end
    assertEquals(3, app.song.tracks.size());
    assertEquals(0, app.song.loopStart);
    assertEquals(app.song.length, app.song.loopEnd);
  }

  // After a MIDI load, Play at the song's end starts again at its start, not a bar before it
  @Test
  public void playAtTheEndOfALoadedMidiFileStartsAtItsStart() throws Exception {
    open(files.mainDir);
    load("Tune.mid");
    app.showScreen(ViewIds.TRACKS);
    frames(1);
    // Coordinates of the tracks screen's Play button; the first tap starts playback and
    // advancePlayback moves it to the song's end.
    tap(248, 712);    // play
    app.advancePlayback(app.song.length);
    tap(248, 712);
    // The play position must fall within the song's first beat.
    assertTrue(app.song.playTick >= 0 && app.song.playTick < app.song.ticksPerBeat);
  }

  // A broken MIDI file shows the load error and leaves the song as it was, still unsaved: New asks
  @Test
  public void aBrokenMidiFileLeavesTheSong() throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(files.mainDir, "bad.mid"))) {
      out.write("not a tune".getBytes());
    }
    open(files.mainDir);
    // Alpha has 2 tracks, the second with 3 notes; the failed load must leave both as they were.
    load("Alpha.xms");
    app.modified = true;
    load("bad.mid");
    assertEquals(AlertType.LOAD_ERROR, app.dialogs.getType());
    assertEquals(2, app.song.tracks.size());
    assertEquals(3, app.song.tracks.get(1).notes.size());
    app.dialogs.dismiss();
    tap((Checkbox) field("newButton"));
    assertEquals(AlertType.NEW_SONG, app.dialogs.getType());
  }

  @Test
  public void loadsABeatAndAsksToReplaceOrAppendTheNextOne() throws Exception {
    open(files.mainDir);
    load("Alpha.xms");
    files.openDirectory(files.beatsDir);
    load("Groove.xms");
    // Alpha's 2 tracks plus the beat's one drum track.
    assertEquals(3, app.song.tracks.size());
    assertEquals(8, app.song.beatEventCount());
    // The selection is dropped first, so the next two taps select the row and then open it again.
    browser.selectItem(-1);
    select("Groove.xms");
    select("Groove.xms");
    assertEquals(AlertType.LOAD_BEAT, app.dialogs.getType());
    // true appends the beat's 8 events to the 8 already there, giving 16; false replaces them,
    // giving 8 again, with the track count unchanged.
    new BeatLoadTask(browser, true).run();
    assertEquals(16, app.song.beatEventCount());
    new BeatLoadTask(browser, false).run();
    assertEquals(8, app.song.beatEventCount());
    assertEquals(3, app.song.tracks.size());
  }

  // New, then a beat: the song takes the beat's length and loops over it
  @Test
  public void aBeatLoadedIntoANewSongTakesItsLength() throws Exception {
    open(files.beatsDir);
    tap((Checkbox) field("newButton"));
    load("Groove.xms");
    assertEquals(2 * app.song.ticksPerBar, app.song.length);   // its notes end in the second bar
    assertEquals(app.song.length, app.song.loopEnd);
    // and the tracks screen shows it whole
    app.showScreen(ViewIds.TRACKS);
    frames(2);
    assertEquals(app.song.length, app.tracksView.ruler.viewEnd);
  }

  // A loaded song's tempo reaches the delay
  @Test
  public void theDelayTakesALoadedSongsTempo() throws Exception {
    final Song song = song(1, 2, false);
    // The saved tempo differs from the one already in place, so the delay's value shows the load
    // set it.
    song.tempo = 90;
    save(song, new File(files.mainDir, "Slow.xms"));
    open(files.mainDir);
    load("Slow.xms");
    assertEquals(90, app.effects.delay.getTempo(), 0.01);
  }

  @Test
  public void loadsAWavFileIntoTheSamplesFolderAndATrack() throws Exception {
    open(files.audioDir);
    load("kick.wav");
    assertTrue(new File(files.samplesDir, "kick.wav").exists());
    // The file is moved out of the audio folder, not copied.
    assertFalse(new File(files.audioDir, "kick.wav").exists());
    final Track track = app.song.getSelectedTrack();
    assertEquals(TrackType.AUDIO, track.mode);
    assertEquals(new File(files.samplesDir, "kick.wav").getPath(), track.sound.getPath());
    // One clip at full velocity, as the wave editor leaves it: the song plays it
    assertEquals(127, track.notes.first().velocity);
    // The listing is reread after the move, so the row goes away only after a few frames.
    waitFor(() -> row("kick.wav") < 0);
  }

  // At the track limit the file is not loaded, and the listing shows where it went
  @Test
  public void aWavFileAtTheTrackLimitIsNotLoaded() throws Exception {
    // createTrack returns null once the song has the most tracks it can hold; the loop fills the
    // song up to that limit.
    while (app.song.createTrack() != null) { }
    open(files.audioDir);
    // The text is cleared, so the check below sees only what this load reports.
    Events.textEvent23.text = "";
    load("kick.wav");
    assertEquals(127, app.song.tracks.size());
    assertFalse(Events.textEvent23.text.endsWith(" loaded."));
    waitFor(() -> row("kick.wav") < 0);
  }

  @Test
  public void unpacksAZip() throws Exception {
    // A zip with one song entry; the load unpacks it into a folder named after the zip without
    // .zip.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(files.mainDir, "Pack.zip")))) {
      out.putNextEntry(new ZipEntry("Gamma.xms"));
      out.write(ProjectFileIO.toText(song(1, 2, false)).getBytes("UTF-8"));
      out.closeEntry();
    }
    open(files.mainDir);
    load("Pack.zip");
    assertTrue(new File(files.mainDir, "Pack/Gamma.xms").isFile());
    waitFor(() -> row("Pack") >= 0);
  }

  @Test
  public void savesUnderTheTypedNameAndAsksBeforeOverwriting() throws Exception {
    open(files.mainDir);
    load("Beta.xms");
    tap(browser.saveButton);
    assertEquals(AlertType.SAVE_SONG, app.dialogs.getType());
    app.dialogs.dismiss();
    // The popup's OK with "Delta" typed in its name field
    app.song.name = "Delta";
    // saveAsBeat does what the popup's OK does with the song's current name.
    app.saveAsBeat();
    final File delta = new File(files.mainDir, "Delta.xms");
    // A scratch song is used only to check that the written file loads.
    assertEquals(LoadResult.Success, ProjectFileIO.load(song(0, 0, false), delta));
    assertEquals("Delta.xms", files.selectedName());
    assertEquals("Delta.xms saved.", status());
    app.song.tracks.get(0).notes.clear();
    app.saveAsBeat();
    // With the notes cleared, a second save finds Delta.xms already there and asks; the file keeps
    // Beta's 5 notes until the overwrite is confirmed.
    assertEquals(AlertType.OVERWRITE_SONG, app.dialogs.getType());
    final Song saved = song(0, 0, false);
    ProjectFileIO.load(saved, delta);
    assertEquals(5, saved.tracks.get(0).notes.size());
    app.overwriteConfirmed = true;
    app.saveAsBeat();
    ProjectFileIO.load(saved, delta);
    assertEquals(0, saved.tracks.get(0).notes.size());
  }

  @Test
  public void savingIntoTheBeatsFolderKeepsOnlyTheBeatTracks() throws Exception {
    open(files.beatsDir);
    load("Groove.xms");
    // A piano track beside the beat's drum track, so the save has something to leave out.
    app.addInstrumentTrack(TrackType.INSTRUMENT, app.audioEngine.findInstrumentById(73L));
    app.song.name = "Song";
    tap(browser.saveButton);
    // The script types "Mixed" into the name field before OK is tapped.
    s.play(java.util.Arrays.asList("text Mixed"));
    tap(app.popup.okButton);
    assertEquals(AlertType.SAVE_BEATS_ONLY, app.dialogs.getType());
    tap(app.popup.okButton);
    final Song saved = song(0, 0, false);
    ProjectFileIO.load(saved, new File(files.beatsDir, "Mixed.xms"));
    // Only the drum track is written to the beats folder.
    assertEquals(1, saved.tracks.size());
    // The song keeps its name, and its piano track is still unsaved: New asks first
    assertEquals("Song", app.song.name);
    tap((Checkbox) field("newButton"));
    assertEquals(AlertType.NEW_SONG, app.dialogs.getType());
  }

  @Test
  public void deleteAsksFirstAndTheConfirmationRemovesTheFile() {
    open(files.mainDir);
    select("Beta.xms");
    tap(browser.deleteButton);
    assertEquals(AlertType.DELETE_FILE, app.dialogs.getType());
    // Nothing is removed, and no removal reported, until the confirmation's OK.
    assertTrue(new File(files.mainDir, "Beta.xms").exists());
    assertFalse(status().contains("deleted"));
    tap(app.popup.okButton);
    assertFalse(new File(files.mainDir, "Beta.xms").exists());
    assertEquals(-1, row("Beta.xms"));
    assertEquals("Beta.xms deleted.", status());
  }

  @Test
  public void anAudioFileInUseIsNotDeleted() throws Exception {
    open(files.audioDir);
    // The load moves kick.wav into the samples folder and puts it on a track, so the file is in
    // use there.
    load("kick.wav");
    files.openDirectory(files.samplesDir);
    select("kick.wav");
    tap(browser.deleteButton);
    assertEquals(AlertType.ERROR, app.dialogs.getType());
  }

  @Test
  public void exportAsksForTheFormat() {
    open(files.mainDir);
    select("Alpha.xms");
    tap(browser.exportButton);
    assertEquals(AlertType.EXPORT, app.dialogs.getType());
    frames(1);
    // The export button shows as pressed while its popup is open and goes back to normal after the
    // dismiss.
    assertEquals(ButtonFrame.PRESSED - 1, browser.exportButton.state);
    app.dialogs.dismiss();
    frames(1);
    assertEquals(ButtonFrame.NORMAL - 1, browser.exportButton.state);
  }

  // Export, a format picked from the popup's list, OK (then a tap on the row named, before the
  // export thread may read the browser): the file is written beside the song
  void export(int format, String name, String tapAfter) throws InterruptedException {
    tap(browser.exportButton);
    final com.talvotor.musicstudio3.graphics.widgets.Dropdown list = app.popup.formatList;
    // The list takes touches once the popup has faded in
    waitFor(() -> list.alpha == 1);
    Rect r = list.getBounds();
    // A tap near the list's left edge, at half its height, opens the dropdown.
    tap(r.origin.x + 10, r.origin.y + r.size.height / 2);
    assertTrue(list.opened);
    r = list.listBounds;
    // Items are counted down from the open list's top edge: format 1 is tapped half an item height
    // below it, format 2 one and a half below. selected is zero-based, hence format - 1.
    tap(r.origin.x + 10, r.origin.y + r.size.height - EnumUtils.size(DimenIds.WIDE_LIST_ITEM_SIZE).height * (format - 0.5f));
    assertEquals(format - 1, list.selected);
    synchronized (files) {
      tap(app.popup.okButton);
      if (tapAfter != null) select(tapAfter);
    }
    final File out = new File(files.mainDir, name);
    // More than 44 bytes (the size of a WAV header) and a closed popup mean the export thread has
    // written the file and finished.
    waitFor(() -> out.length() > 44 && app.dialogs.getType() == AlertType.NONE);
  }

  @Test
  public void exportWritesMidiAndWave() throws Exception {
    // Saved with length 0: the mixdown runs to the notes' end
    save(song(1, 3, false), new File(files.mainDir, "Gamma.xms"));
    open(files.mainDir);
    select("Gamma.xms");
    export(ExportFormat.MIDI, "Gamma.mid", null);
    export(ExportFormat.WAVE, "Gamma.wav", null);
    // Read back, the notes have the song's pitches
    final Song back = song(0, 0, false);
    try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(new File(files.mainDir, "Gamma.mid"), "r")) {
      assertEquals(LoadResult.Success, back.importMidi(in));
    }
    // The builder gave the 3 notes pitches 60, 61 and 62.
    assertEquals(60, back.tracks.get(0).getMinPitch());
    assertEquals(62, back.tracks.get(0).getMaxPitch());
    assertEquals("RIFF", new String(java.nio.file.Files.readAllBytes(new File(files.mainDir, "Gamma.wav").toPath()), 0, 4));
    final com.talvotor.musicstudio3.Xound.Sound wave = com.talvotor.musicstudio3.Xound.Jni.createSound();
    assertTrue(wave.setAudioFile(new File(files.mainDir, "Gamma.wav").getPath()));
    final Song saved = song(1, 3, false);
    // A fresh song with the same notes gives the expected length in seconds; the written WAV must
    // match it within 0.05 s.
    assertEquals(saved.ticksToSeconds(saved.computeSongLength()), wave.getLengthSec(), 0.05);
  }

  @Test
  public void exportTakesTheFileSelectedWhenOkIsTapped() throws Exception {
    open(files.mainDir);
    select("Beta.xms");
    // Beta was selected when OK was tapped and Alpha only afterwards, so only Beta.mid may be
    // written.
    export(ExportFormat.MIDI, "Beta.mid", "Alpha.xms");
    assertFalse(new File(files.mainDir, "Alpha.mid").exists());
  }

  @Test
  public void sharesFromTheSongsFolderAtOnceAndZipsOnRequestElsewhere() throws Exception {
    save(song(1, 1, false), new File(files.songsDir, "Epsilon.xms"));
    open(files.songsDir);
    select("Epsilon.xms");
    tap(browser.shareButton);
    // A file in the songs folder is shared at once, through a chooser that wraps an ACTION_SEND
    // intent.
    Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(SharedFileProvider.uriFor(new File(files.songsDir, "Epsilon.xms")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The receiving app is granted read access to the stream's URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    files.openDirectory(files.mainDir);
    select("Alpha.xms");
    tap(browser.shareButton);
    // Outside the songs folder, sharing first asks whether to zip the file.
    assertEquals(AlertType.SHARE_ZIP, app.dialogs.getType());
    // The popup's Yes
    app.share();
    // finishShare is called with the selected file, as the zip step's end would call it.
    app.finishShare(files.selectedFile());
    send = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/share/Alpha.zip"));
  }

  @Test
  public void theStatusLineShowsTheTextAndTheClock() {
    open(files.mainDir);
    // report is static; the text shows on the browser's status label.
    FileBrowser.report("Hello");
    assertEquals("Hello", status());
    // On the left, under the list's rows
    final Rect r = ((Label) field("statusText")).getBounds();
    assertTrue(r.origin.x < 640 && r.origin.y + r.size.height <= EnumUtils.getRect(DimenIds.LIST).origin.y - EnumUtils.getRect(DimenIds.LIST).size.height);
    assertTrue(((Label) field("clockText")).text.matches("\\d{1,2}:\\d\\d"));
    // Text starting with a dot is not shown, so the earlier text stays.
    FileBrowser.report(".hidden");
    assertEquals("Hello", status());
  }

  @Test
  public void theScrollbarFollowsTheFingerAlongItsStrip() throws Exception {
    // Forty empty files give the list more rows than fit, so it has a scroll range.
    for (int i = 0; i < 40; i++) new File(files.samplesDir, String.format("s%02d.wav", i)).createNewFile();
    open(files.samplesDir);
    assertTrue(browser.projectList.scrollMax.y > browser.projectList.scrollMin.y);
    final float x = 1220;
    // x = 1220 lies on the scrollbar strip; the finger goes down at 680 and moves up in steps of
    // 50 to 410.
    touch(MotionEvent.ACTION_DOWN, x, 680);
    for (float y = 660; y >= 410; y -= 50) touch(MotionEvent.ACTION_MOVE, x, y);
    // The wait and the frames let the list settle at the finger's place.
    Thread.sleep(250);
    frames(2);
    // The middle of the strip: half a list height before the range, then half the way
    final float min = browser.projectList.scrollMin.y, range = browser.projectList.scrollMax.y - min;
    assertEquals(min - 280 + (range + 280) * 0.5f, browser.projectList.position.y, 1);
    touch(MotionEvent.ACTION_UP, x, 410);
  }

  @Test
  public void aGestureInTheTopBarLeavesTheScreen() {
    open(files.mainDir);
    // A tap in the top bar's middle leaves the projects screen for the tracks screen.
    tap(640, 730);
    frames(1);
    assertEquals(ViewIds.TRACKS, app.appMode);
    assertFalse(browser.root.visible);
  }

  @Test
  public void aWavFileMovedIntoTheSamplesFolderTakesAFreeName() throws Exception {
    // A kick.wav already in the samples folder forces the moved file to take the name "kick
    // 1.wav".
    wav(new File(files.samplesDir, "kick.wav"));
    open(files.audioDir);
    load("kick.wav");
    assertTrue(new File(files.samplesDir, "kick 1.wav").exists());
    assertEquals(new File(files.samplesDir, "kick 1.wav").getPath(), app.song.getSelectedTrack().sound.getPath());
  }

  @Test
  public void theButtonsFollowTheSelection() {
    open(files.mainDir);
    select("Folder");
    frames(1);
    // A folder cannot be loaded but can be deleted, so only the load button is disabled.
    assertEquals(ButtonFrame.DISABLED - 1, browser.loadButton.state);
    assertEquals(ButtonFrame.NORMAL - 1, browser.deleteButton.state);
    select("Alpha.xms");
    frames(1);
    assertEquals(ButtonFrame.NORMAL - 1, browser.loadButton.state);
    assertEquals(ButtonFrame.NORMAL - 1, browser.shareButton.state);
  }

  @Test
  public void readingAFolderHidesTheLoadingOverlay() {
    open(files.mainDir);
    // The overlay is shown first, so the assertion proves that reading the folder hides it.
    browser.dialogRoot.setVisible(true);
    files.openDirectory(new File(files.mainDir, "Folder"));
    assertFalse(browser.dialogRoot.visible);
  }

  @Test
  public void aDamagedProjectShowsTheLoadError() throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(files.mainDir, "Bad.xms"))) {
      out.write("not a song".getBytes());
    }
    open(files.mainDir);
    select("Bad.xms");
    select("Bad.xms");
    waitFor(() -> app.dialogs.getType() == AlertType.LOAD_ERROR);
  }

  @Test
  public void theParentRowIsNotDeleted() {
    open(new File(files.mainDir, "Folder"));
    // A single tap selects the parent row; deleteSelected must leave both the main folder and that
    // row in place.
    tapRow(0);
    files.deleteSelected();
    assertTrue(files.mainDir.exists());
    assertEquals(FileType.ParentDir, files.typeAt(0));
  }
}
