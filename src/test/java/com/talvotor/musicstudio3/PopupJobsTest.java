/*
 * Drives the popups through their own buttons and lists, the way a touch script would: tests build
 * songs and WAV files in the file browser's folders, select a file, show a dialog by AlertType,
 * then tap or slide onto its widgets. Work that finishes over later frames, such as exports,
 * imports and beat loads, is awaited with waitFor, which keeps rendering frames until a condition
 * holds. Results are checked in the files written, in the song and the wave editor's sound, and in
 * the dialog state, with closed() reading AlertType.NONE.
 */
package com.talvotor.musicstudio3;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.MotionEvent;

import com.talvotor.musicstudio3.Xound.ClipTrack;
import com.talvotor.musicstudio3.Xound.InstrumentTypes;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Dropdown;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/** The popups' jobs, each driven through the popup's own buttons and lists as a touch script would. */
@RunWith(RobolectricTestRunner.class)
public class PopupJobsTest extends StartTest {
  /**
   * Set in setUp; tests reach popup widgets through pc and the main, audio and beats folders
   * through files.
   */
  PopupController pc;
  FileBrowser files;

  @Before
  public void setUp() {
    activity = start();
    app = activity.app;
    pc = app.popup;
    files = app.fileBrowser;
  }

  // A song of one instrument (or beat) track with notes a beat apart, saved in the folder
  Song song(File file, int notes, boolean beat) {
    // Builds a song apart from the app's own, gives its one track instrument 73, and for a beat
    // swaps in each DRUM_KIT instrument in turn, so the last match wins. Note i starts i beats in,
    // lasts half a beat and has pitch 60 + i at velocity 100; for three notes the starts are 0,
    // one beat and two beats. The song is saved only when a file is given.
    final Song song = new Song(app.layoutScale, app.audioEngine);
    final Track track = song.createTrack();
    track.setSource(app.audioEngine.findInstrumentById(73L));
    for (ClipTrack c : app.audioEngine.instruments) if (beat && c.firstIndex == InstrumentTypes.DRUM_KIT) track.setSource(c);
    final ArrayList<Note> list = new ArrayList<>();
    for (int i = 0; i < notes; i++) {
      final Note n = new Note(i * (long) song.ticksPerBeat);
      n.length = song.ticksPerBeat / 2;
      n.pitch = 60 + i;
      n.velocity = 100;
      list.add(n);
    }
    track.addNotes(list);
    song.updateSongLength(false);
    if (file != null) assertEquals(LoadResult.Success, ProjectFileIO.save(song, file));
    return song;
  }

  /**
   * Writes a 44-byte header for 16-bit PCM at 44100 Hz: byte rate 88200 per channel, block align 2
   * bytes per channel, RIFF size 36 plus the data bytes. The samples cycle from -10000 to 9900 in
   * steps of 100; one channel of 4410 frames is 0.1 s, 8864 bytes in all.
   */
  static void wav(File file, int channels, int frames) throws Exception {
    final ByteBuffer b = ByteBuffer.allocate(44 + 2 * channels * frames).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 2 * channels * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) channels).putInt(44100).putInt(88200 * channels).putShort((short) (2 * channels)).putShort((short) 16)
        .put("data".getBytes()).putInt(2 * channels * frames);
    for (int i = 0; i < channels * frames; i++) b.putShort((short) (i % 200 * 100 - 10000));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(b.array());
    }
  }

  void select(File file) {
    files.openDirectory(file.getParentFile());
    // The file must already be on disk, since it is looked up by its place in the reopened
    // folder's item list.
    files.select(files.items.indexOf(file));
  }

  void show(int type, String title) {
    app.dialogs.show(type, title, "");
    frames(2);
  }

  // A popup shown by the last touch is laid out in the next frame
  void tapOn(Sprite s) {
    frames(1);
    // The sprite's bounds are tapped at their centre as screen coordinates, with no conversion
    // through a parent.
    final Rect r = s.getBounds();
    tap(r.origin.x + r.size.width / 2, r.origin.y + r.size.height / 2);
  }

  // Press on the list (it opens), slide onto the item, lift (it closes)
  void pick(Dropdown list, int item) {
    final Rect b = list.getBounds();
    touch(MotionEvent.ACTION_DOWN, b.origin.x + b.size.width / 2, b.origin.y + b.size.height / 2);
    final Rect l = list.listBounds;
    // Items are counted down from the high-y end of listBounds: with four items, item 0 lands at
    // 0.875 of the height and item 1 at 0.625.
    final float x = l.origin.x + l.size.width / 2, y = l.origin.y + l.size.height * (1 - (item + 0.5f) / list.items.length);
    touch(MotionEvent.ACTION_MOVE, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /**
   * Polls at most 1000 times, sleeping 10 ms and rendering one frame each time; on failure the
   * message carries the dialog's type, title and message, so a dialog left open shows what it was
   * asking.
   */
  void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      frames(1);
    }
    assertTrue(app.dialogs.getType() + " " + app.dialogs.getTitle() + " " + app.dialogs.getMessage(), done.getAsBoolean());
  }

  void exportAs(File project, int format) throws InterruptedException {
    // Clearing the status text keeps exported() from matching an earlier export's message.
    Events.textEvent23.text = "";
    select(project);
    show(AlertType.EXPORT, "Export");
    // Formats are list indices, one below ExportFormat; WAVE is never picked, so its export relies
    // on the list already showing it.
    if (format != ExportFormat.WAVE - 1) pick(pc.formatList, format);
  }

  boolean exported() {
    // A finished export needs both the " exported." status text and a closed dialog.
    return Events.textEvent23.text.endsWith(" exported.") && closed();
  }

  boolean closed() {
    return app.dialogs.getType() == AlertType.NONE;
  }

  @Test
  public void exportsMidiThatSongReadsBackAndAsksBeforeOverwriting() throws Exception {
    final File project = new File(files.mainDir, "Tune.xms"), mid = new File(files.mainDir, "Tune.mid");
    song(project, 3, false);
    exportAs(project, ExportFormat.MIDI - 1);
    tapOn(pc.okButton);
    waitFor(this::exported);
    // Truncating the first export leaves the file in place, so the second export must ask to
    // overwrite, and the data read back afterwards can only come from that overwrite.
    new RandomAccessFile(mid, "rw").setLength(0);
    exportAs(project, ExportFormat.MIDI - 1);
    tapOn(pc.okButton);
    waitFor(() -> app.dialogs.getType() == AlertType.EXPORT_OVERWRITE);
    tapOn(pc.okButton);
    waitFor(this::exported);
    final Song back = new Song(app.layoutScale, app.audioEngine);
    try (RandomAccessFile in = new RandomAccessFile(mid, "r")) {
      assertEquals(LoadResult.Success, back.importMidi(in));
    }
    int notes = 0;
    for (Track t : back.tracks) notes += t.notes.size();
    // The three notes are counted over every imported track, however the MIDI file splits them.
    assertEquals(3, notes);
  }

  @Test
  public void exportsAStereoWaveMixdownOfTheSong() throws Exception {
    final File project = new File(files.mainDir, "Tune.xms"), out = new File(files.mainDir, "Tune.wav");
    final Song song = song(project, 4, false);
    exportAs(project, ExportFormat.WAVE - 1);
    tapOn(pc.markersCheck);
    tapOn(pc.markersCheck);    // ticked, then unticked: the whole song
    tapOn(pc.okButton);
    waitFor(this::exported);
    // The unticked markers box must leave the loop range unused.
    assertFalse(app.useLoopRange);
    final Sound sound = Jni.createSound();
    assertTrue(sound.setAudioFile(out.getPath()));
    assertEquals(2, sound.getChannels());
    // The mixdown's length must lie within 0.05 s of the song's length in seconds.
    assertEquals(song.ticksToSeconds(song.length), sound.getLengthSec(), 0.05);
  }

  // Under Robolectric MediaCodec passes the PCM through and MediaMuxer writes the samples it gets
  // to the file without an MP4 container: what can be seen is the chosen bitrate and that every
  // sample of the mixdown reached the muxer
  @Test
  public void exportsAacAtTheHighBitratesAgainAfterAMonoWave() throws Exception {
    final File mono = new File(files.mainDir, "mono.wav"), project = new File(files.mainDir, "Tune.xms");
    wav(mono, 1, 4410);
    final Song song = song(project, 2, false);
    select(mono);
    show(AlertType.EXPORT, "Export");
    pick(pc.bitrateList, 4);
    // With the mono wave selected, the pick of bitrate item 4 does not take; the same item is
    // picked again below for the AAC export.
    assertNotEquals(4, pc.bitrateList.selected);
    tapOn(pc.cancelButton);
    exportAs(project, ExportFormat.AAC - 1);
    pick(pc.bitrateList, 4);
    tapOn(pc.okButton);
    final File out = new File(files.mainDir, "Tune.m4a");
    waitFor(this::exported);
    assertEquals(320000, app.aacBitrate);
    // Stereo 16-bit samples take 4 bytes a frame at 44100 Hz, so the file size is the song's
    // seconds times 176400 bytes, give or take 0.05 s of samples.
    assertEquals(song.ticksToSeconds(song.length) * 44100 * 4, out.length(), 4 * 44100 * 0.05);
  }

  @Test
  public void exportsAZipWithTheAudioTheSongPlays() throws Exception {
    final File kick = new File(files.audioDir, "kick.wav"), project = new File(files.mainDir, "Mix.xms");
    wav(kick, 1, 4410);
    saveWithAudio(project, kick);
    exportAs(project, ExportFormat.ZIP - 1);
    tapOn(pc.okButton);
    final File out = new File(files.mainDir, "Mix.zip");
    waitFor(this::exported);
    final HashSet<String> names = new HashSet<>();
    try (ZipFile zip = new ZipFile(out)) {
      zip.stream().forEach(e -> names.add(e.getName()));
    }
    // Entries hold bare file names, with no folder path from the audio or main folder.
    assertEquals(new HashSet<>(Arrays.asList("Mix.xms", "kick.wav")), names);
  }

  /**
   * Saves a one-note instrument song plus one audio track per given file, each track's sound
   * loaded from that file.
   */
  void saveWithAudio(File project, File... audio) {
    final Song song = song(null, 1, false);
    for (File file : audio) {
      final Track track = song.createTrack();
      track.mode = TrackType.AUDIO;
      track.sound = Jni.createSound();
      assertTrue(track.sound.setAudioFile(file.getPath()));
    }
    assertEquals(LoadResult.Success, ProjectFileIO.save(song, project));
  }

  // Two audio files of one name from two folders both go into the zip
  @Test
  public void exportsAZipWithTwoAudioFilesOfOneName() throws Exception {
    final File kick = new File(files.audioDir, "kick.wav"), project = new File(files.mainDir, "Mix.xms");
    final File other = new File(files.mainDir, "kick.wav");
    wav(kick, 1, 4410);
    wav(other, 1, 4410);
    saveWithAudio(project, kick, other);
    exportAs(project, ExportFormat.ZIP - 1);
    tapOn(pc.okButton);
    waitFor(this::exported);
    try (ZipFile zip = new ZipFile(new File(files.mainDir, "Mix.zip"))) {
      // Three entries, the project and both kick.wav files, so the two same-named files must be
      // stored under different entry names.
      assertEquals(3, zip.size());
    }
  }

  @Test
  public void sharingAProjectWithAudioHandsOverAZipOfBoth() throws Exception {
    final File kick = new File(files.audioDir, "kick.wav"), project = new File(files.mainDir, "Mix.xms");
    wav(kick, 1, 4410);
    saveWithAudio(project, kick);
    select(project);
    show(AlertType.SHARE, "Share");
    tapOn(pc.okButton);
    // The started intent carries the send intent inside EXTRA_INTENT; its stream Uri names the
    // zip, which is read back from the cache folder's share directory.
    final Intent send = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    final String path = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    assertTrue(path.endsWith("/share/Mix.zip"));
    try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), "share/Mix.zip"))) {
      assertNotNull(zip.getEntry("kick.wav"));
    }
  }

  @Test
  public void sharingAProjectWithTwoAudioFilesOfOneNameZipsBoth() throws Exception {
    final File kick = new File(files.audioDir, "kick.wav"), project = new File(files.mainDir, "Mix.xms");
    final File other = new File(files.mainDir, "kick.wav");
    wav(kick, 1, 4410);
    wav(other, 1, 4410);
    saveWithAudio(project, kick, other);
    select(project);
    show(AlertType.SHARE, "Share");
    tapOn(pc.okButton);
    try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), "share/Mix.zip"))) {
      assertEquals(3, zip.size());
    }
  }

  void importPicked(File file, int item) {
    // Registers the file's Uri with ShadowMediaPlayer, with a duration of 100 and no preparation
    // delay, before the import dialog reads it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.context, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(100, 0));
    show(AlertType.IMPORT_AUDIO, "Load an audio file");
    pick(pc.saveFileList, item);
    tapOn(pc.okButton);
  }

  @Test
  public void importsAWaveFileIntoTheWaveEditor() throws Exception {
    final File kick = new File(files.audioDir, "kick.wav");
    wav(kick, 1, 4410);
    importPicked(kick, 0);
    // The import completes over later frames, so the test waits for the wave editor's sound and
    // the closed dialog together.
    waitFor(() -> app.listener.sound != null && closed());
    assertEquals(kick.getPath(), app.listener.sound.getPath());
    // 4410 frames, as written by wav().
    assertEquals(4410, app.listener.sound.getBufferLength());
  }

  // Robolectric's MediaExtractor gives the samples a test hands it, and its MediaCodec decodes
  // them unchanged
  @Test
  public void importsACompressedFileDecodedToAWave() throws Exception {
    final File m4a = new File(files.audioDir, "loop.m4a");
    // Two channels of 16-bit samples, 4 bytes a frame, for 1000 frames; the bytes are filled with
    // their index.
    final byte[] pcm = new byte[2 * 2 * 1000];
    for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
    // An empty file on disk puts the name in the import list; the samples come from the
    // ShadowMediaExtractor track registered under the same path.
    new FileOutputStream(m4a).close();
    final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getPath()), format, pcm);
    importPicked(m4a, 0);
    waitFor(() -> app.listener.sound != null && closed());
    // The decoded audio is written as loop.wav beside the source and loaded from there.
    assertEquals(new File(files.audioDir, "loop.wav").getPath(), app.listener.sound.getPath());
    assertEquals(2, app.listener.sound.getChannels());
    assertEquals(1000, app.listener.sound.getBufferLength());
  }

  // A quarter triplet grid is two thirds of a beat: a note on it stays where it is
  @Test
  public void quarterTripletQuantizesToTheTripletGrid() {
    app.song = song(null, 0, false);
    app.song.tempo = 120;
    final Track track = app.song.tracks.get(0);
    // The note starts at two thirds of a beat, a point on the quarter triplet grid.
    final Note n = new Note(app.song.ticksPerBeat * 2 / 3);
    n.length = 10;
    n.pitch = 60;
    track.addNotes(Arrays.asList(n));
    track.selectAll();
    show(AlertType.NOTE_LENGTH, "Quantize 1 notes");
    tapOn(pc.noteQuarter);
    tapOn(pc.noteTriplet);
    tapOn(pc.okButton);
    assertTrue(closed());
    assertEquals(6, app.song.noteLength(), 0.001);
    assertEquals(app.song.ticksPerBeat * 2 / 3, n.start);
  }

  @Test
  public void editNotesClearsTheNotesThenDeletesTheTrack() {
    app.song = song(null, 3, false);
    app.song.createTrack();
    app.song.selectedTrack = 0;
    show(AlertType.EDIT_NOTES, "Delete or clear the track?");
    // Clear empties track 0 but keeps both tracks.
    tapOn(pc.clearButton);
    assertEquals(0, app.song.tracks.get(0).notes.size());
    assertEquals(2, app.song.tracks.size());
    show(AlertType.EDIT_NOTES, "Delete or clear the track?");
    // Reopened after the clear, the dialog shows the clear button disabled.
    assertEquals(ButtonFrame.DISABLED - 1, pc.clearButton.state);
    tapOn(pc.deleteButton);
    assertEquals(1, app.song.tracks.size());
    assertTrue(closed());
  }

  // Deleting row 2's track while two rows show binds another track to row 2, or leaves one row
  @Test
  public void deletingRowTwosTrackKeepsTheRowsPlayable() {
    // setLastIndex(2) binds this track to the second row, and getTrack(2) finds it in each pass of
    // the loop.
    app.song.createTrack().setLastIndex(2);
    app.song.createTrack();
    app.keyboard.rowCount = 2;
    app.keyboard.currentRow = 1;
    // The first delete leaves another track for row 2, so two rows remain; the second leaves one
    // row. Either way the current row, read as currentRow + 1, must still map to a track.
    for (int left = 2; left > 0; left--) {
      app.song.selectedTrack = app.song.tracks.indexOf(app.song.getTrack(2));
      show(AlertType.EDIT_NOTES, "Delete or clear the track?");
      tapOn(pc.deleteButton);
      app.showScreen(ViewIds.INSTRUMENTS);
      frames(1);
      assertEquals(left, app.keyboard.rowCount);
      assertNotNull(app.song.getTrack(app.keyboard.currentRow + 1));
    }
  }

  @Test
  public void replaceOrAppendLoadsTheSelectedBeat() throws Exception {
    final File beat = new File(files.beatsDir, "Groove.xms");
    song(beat, 8, true);
    select(beat);
    show(AlertType.REPLACE_OR_APPEND, "Load Groove.xms");
    tapOn(pc.appendButton);
    // Appending the 8-note beat twice gives 8 and then 16 beat events; replacing brings the count
    // back to 8.
    waitFor(() -> app.song.beatEventCount() == 8 && closed());
    show(AlertType.REPLACE_OR_APPEND, "Load Groove.xms");
    tapOn(pc.appendButton);
    waitFor(() -> app.song.beatEventCount() == 16 && closed());
    show(AlertType.REPLACE_OR_APPEND, "Load Groove.xms");
    tapOn(pc.replaceButton);
    waitFor(() -> app.song.beatEventCount() == 8 && closed());
  }

  @Test
  public void theUndoChooserUndoesAndRedoes() {
    // Tempo goes 130, then 140, with an undo step pushed before each change, so one undo must
    // bring back 130 and a redo 140.
    app.pushUndo(UndoAction.TEMPO, 0);
    app.song.tempo = 130;
    app.pushUndo(UndoAction.TEMPO, 0);
    app.song.tempo = 140;
    show(AlertType.UNDO_ONLY, "");
    // With nothing undone yet, UNDO_ONLY shows redo disabled.
    assertEquals(ButtonFrame.DISABLED - 1, pc.redoButton.state);
    tapOn(pc.undoButton);
    assertEquals(130, app.song.tempo, 0.01);
    show(AlertType.UNDO_REDO, "");
    tapOn(pc.redoButton);
    assertEquals(140, app.song.tempo, 0.01);
    assertTrue(closed());
  }

  @Test
  public void tapTempoAndTheSignatureList() throws Exception {
    show(AlertType.TEMPO, "Tempo (BPM) & Signature");
    for (int i = 0; i < 3; i++) {
      // Taps 300 ms apart are at most 60 / 0.3 = 200 BPM; the frames rendered between taps add
      // time, so the check allows down to 100.
      if (i > 0) Thread.sleep(300);
      tapOn(pc.tapTempoButton);
    }
    assertTrue(app.song.tempo > 100 && app.song.tempo <= 200);
    // Signature item 1 sets three beats a bar.
    pick(pc.signatureList, 1);
    assertEquals(3, app.song.beatsPerBar);
    tapOn(pc.okButton);
    assertTrue(closed());
  }

  // The microphone of the engine stand-in gives silence; what is seen is the record state and
  // the count-in left out of the recording's start
  @Test
  public void recordThenDoneLeavesOutTheCountIn() {
    app.song = song(null, 16, false);
    app.settingsChanged.countInBars = 1;
    // Recording starts two bars in, with one bar of count-in.
    app.song.playTick = 2 * app.song.ticksPerBar;
    show(AlertType.RECORD, "Audio recording");
    tapOn(pc.monitorCheck);
    assertTrue(app.recordingMonitored);
    tapOn(pc.recordButton);
    assertTrue(app.recording && app.playing);
    tapOn(pc.doneButton);
    final long bar = app.song.samplesPerBar();
    assertTrue(app.listener.recordingFinished && !app.recording && !app.playing);
    // The count-in bar is left out, so the trim offset must fall between one bar and a bar and a
    // quarter of samples.
    assertTrue(app.listener.trimOffset >= bar && app.listener.trimOffset < bar + bar / 4);
    assertTrue(closed());
  }

  void edit(File file) throws Exception {
    wav(file, 1, 4410);
    assertTrue(app.listener.load(file));
  }

  @Test
  public void normalizeAboveFullWithTheSoftKneeBendsInsteadOfClipping() throws Exception {
    edit(new File(files.audioDir, "take.wav"));
    show(AlertType.NORMALIZE, "Normalize");
    // The soft knee box starts disabled; holding plus for 1.2 s lifts the amount above 1.05, and
    // after a frame the box is tapped on.
    assertEquals(ButtonFrame.DISABLED - 1, pc.limiterSoftKneeCheck.state);
    final Rect plus = pc.limiterUpButton.getBounds();
    hold(plus.origin.x + 5, plus.origin.y + 5, 1.2f);
    assertTrue(pc.limiterAmount > 1.05f);
    frames(1);
    tapOn(pc.limiterSoftKneeCheck);
    tapOn(pc.okButton);
    final Sound s = app.listener.sound;
    final float peak = s.getPeak(0, s.getBufferLength() - 1);
    // The source peaks near 10000 / 32768, about 0.31; a gain above full must then reach past 0.5
    // but stay below 0.999 instead of clipping.
    assertTrue(peak > 0.5f && peak < 0.999f);
  }

  @Test
  public void savesTheSelectionAsksBeforeOverwritingAndCloses() throws Exception {
    edit(new File(files.audioDir, "take.wav"));
    final File cut = new File(files.audioDir, "Cut.wav");
    app.listener.times.selectionEnd = app.listener.sound.getLengthSec();
    show(AlertType.SAVE_SAMPLE, "Save wave file as ...");
    // The selection spans the whole sound, so the selection box stays disabled when tapped.
    tapOn(pc.saveSelectionCheck);    // disabled: stays so
    assertEquals(ButtonFrame.DISABLED - 1, pc.saveSelectionCheck.state);
    // A blank name brings the EMPTY_NAME dialog, whose OK closes it.
    play(Arrays.asList("text "));
    tapOn(pc.okButton);
    assertEquals(AlertType.EMPTY_NAME, app.dialogs.getType());
    tapOn(pc.okButton);

    assertTrue(closed());
    app.listener.times.selectionStart = 0.02f;
    app.listener.times.selectionEnd = 0.05f;
    show(AlertType.SAVE_SAMPLE, "Save wave file as ...");
    play(Arrays.asList("text Cut"));
    tapOn(pc.saveSelectionCheck);
    tapOn(pc.okButton);
    // The selection is 0.03 s, 1323 frames at 44100 Hz, two bytes each after the 44-byte header.
    assertEquals(44 + 2 * 1323, cut.length());
    show(AlertType.SAVE_SAMPLE, "Save wave file as ...");
    play(Arrays.asList("text Cut"));
    tapOn(pc.okButton);
    assertEquals(AlertType.OVERWRITE_SAMPLE, app.dialogs.getType());
    tapOn(pc.okButton);
    // Without the selection box the whole 4410 frames replace Cut.wav after the overwrite prompt.
    assertEquals(44 + 2 * 4410, cut.length());
    show(AlertType.CLOSE_SAMPLE, "Close");
    tapOn(pc.okButton);
    assertNull(app.listener.sound);
  }

  @Test
  public void aCancellableProgressCanBeCancelled() {
    show(AlertType.CANCELLABLE_PROGRESS, "Working");
    tapOn(pc.cancelButton);
    // Cancel both sets the dialogs' cancelled flag and closes the progress dialog.
    assertTrue(app.dialogs.cancelled);
    assertTrue(closed());
  }
}
