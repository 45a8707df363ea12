package com.talvotor.musicstudio3;

import android.util.SparseArray;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.Xound.Sound;
import com.talvotor.musicstudio3.graphics.Clock;

import java.io.File;

/**
 * The wave editor of an audio track (AppModel.listener, also called waveEditor): its sound, the
 * selection and play position in seconds (times), playback through the engine, the edits and
 * their revisions for undo. Every edit first keeps the file as it was as revision n (the audio in
 * storage.waveformDir as <name>.r<n>.wav, the selection in revisions at n - 1), then writes the
 * edited sound over its file.
 */
public final class WaveEditor {
  /** The engine track id of the editor's playback. */
  public static final int SOURCE_ID = 9999;

  /** Where revisions are kept. */
  public static final class Storage {
    public File waveformDir;
  }

  final AppModel app;
  public Song song;
  public Sound sound;
  public Selection times = new Selection();
  public Selection savedSelection = new Selection();
  public final SparseArray<Selection> revisions = new SparseArray<>();
  public final Storage storage = new Storage();
  public boolean playing, looping, busy, recorded, resumePending;
  public long recordOffset, pausePosition, playStartTime;
  private int level;
  private String revisionPath;

  public WaveEditor(AppModel app) {
    this.app = app;
    storage.waveformDir = FileExtensions.ensureDirectory(new File(app.context.getFilesDir(), "waveforms"));
  }

  /** Edits this sound (null: none); the selection and the revisions start afresh. */
  public void setSound(Sound sound) {
    stopSource();
    playing = false;
    this.sound = sound;
    song = app.song;
    times = new Selection();
    savedSelection = new Selection();
    // The revisions belong to one file: another file starts them afresh
    if (sound != null && !sound.getPath().equals(revisionPath)) {
      level = 0;
      revisions.clear();
      revisionPath = sound.getPath();
    }
    Events.waveformChanged.fire();
    Events.selectionChanged.fire();
  }

  /** Loads an audio file into the editor. */
  public boolean load(File file) {
    final Sound loaded = Jni.createSound();
    if (!loaded.setAudioFile(file.getPath())) return false;
    setSound(loaded);
    return true;
  }

  public int undoLevel() {
    return level;
  }

  public File revisionFile(int level) {
    return new File(storage.waveformDir, String.format("%s.r%d.wav", FileNames.baseName(sound.getPath()), level));
  }

  /** Lets go of the file so that its newest revision can be copied over it; that revision is used up. */
  public void closeFile() {
    stop();
    if (sound != null) sound.unload();
    if (level > 0) level--;
  }

  /** Drops the sound (and an unkept recording). */
  public void clear() {
    recorded = false;
    level = 0;
    revisions.clear();
    revisionPath = null;
    setSound(null);
  }

  // Playback: the engine plays the sound from the play position; the position is the clock time
  // since playStartTime while playing

  public void startPlayback() {
    if (sound == null) return;
    if (times.position >= sound.getLengthSec()) times.position = 0;
    final Jni.PlaybackParams params = new Jni.PlaybackParams();
    params.trackId = SOURCE_ID;
    params.instrId = Constants.kSourceIdNil;
    params.noteId = Constants.kSourceIdNil;
    params.key = Constants.kSourceIdNil;
    params.gain = 1;
    params.inPoint = (long) (times.position * sound.getSampleRate());
    Jni.Xound.getInstance().playSound(params, sound, null);
    playStartTime = Clock.timeAfter(-times.position);
    playing = true;
    app.dirtyViews[ViewIds.KEYBOARD - 1] = true;   // the transport buttons
  }

  public void stopPlayback() {
    stopSource();
    playing = false;
    app.dirtyViews[ViewIds.KEYBOARD - 1] = true;
  }

  /** Stops and rewinds to the selection start. */
  public void stop() {
    stopPlayback();
    times.position = times.selectionStart;
  }

  /** Stops where it is. */
  public void pause() {
    if (!playing) return;
    times.position = Clock.elapsedSeconds(playStartTime);
    stopPlayback();
    pausePosition = (long) (times.position * 1000);
  }

  public void resume() {
    if (!playing) startPlayback();
  }

  /** Playback goes on from the new position. */
  public void seek() {
    if (playing) {
      stopSource();
      startPlayback();
    }
  }

  public void resetState() {
    stopPlayback();
  }

  /** Per frame: stops at the end of the sound, or of the selection while looping (then starts over). */
  public void update() {
    if (!playing || sound == null) return;
    final float position = Clock.elapsedSeconds(playStartTime);
    final boolean selected = times.selectionEnd > times.selectionStart;
    final float end = looping && selected ? times.selectionEnd : sound.getLengthSec();
    if (position < end) return;
    stopPlayback();
    times.position = looping ? (selected ? times.selectionStart : 0) : times.selectionStart;
    if (looping) startPlayback();
    Events.playPositionChanged.fire();
  }

  /** A handle drag ended: the selection is kept. */
  public void onSelectionEnd() {
    savedSelection = new Selection(times);
  }

  private void stopSource() {
    Jni.Xound.getInstance().player.stopSources(SOURCE_ID, Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdAll, Constants.Urgency.StopNow);
  }

  // Edits

  /**
   * Applies an edit to the selection (the whole sound without one), keeping the file as it was as
   * the next revision. The selection afterwards covers what the edit left of it.
   */
  public boolean applyEdit(Constants.SoundEditAction action, float value) {
    if (sound == null) return false;
    final float rate = sound.getSampleRate();
    final boolean selected = times.selectionEnd > times.selectionStart;
    final long start = selected ? (long) (times.selectionStart * rate) : 0;
    final long end = selected ? (long) (times.selectionEnd * rate) - 1 : (long) (sound.getLengthSec() * rate) - 1;
    return applyEdit(action, value, start, end);
  }

  /** Applies an edit to the frames start..end, keeping the file as it was as the next revision. */
  public boolean applyEdit(Constants.SoundEditAction action, float value, long start, long end) {
    if (sound == null || busy) return false;
    stop();
    final File file = new File(sound.getPath());
    if (!sound.writeWav(revisionFile(level + 1))) return false;
    busy = true;
    final boolean done = sound.applyEdit(action, value, start, end);
    busy = false;
    if (!done) return false;
    revisions.put(level, new Selection(times));
    level++;
    sound.writeWav(file);
    if (action == Constants.SoundEditAction.Delete) {
      times.selectionEnd = times.selectionStart;
    } else if (action == Constants.SoundEditAction.Trim) {
      times.selectionStart = 0;
      times.selectionEnd = sound.getLengthSec();
    }
    times.position = times.selectionStart;
    Events.waveformChanged.fire();
    Events.selectionChanged.fire();
    return true;
  }

  public boolean save(File file) {
    return sound != null && sound.writeWav(file);
  }

  public boolean saveSelection(File file) {
    if (sound == null) return false;
    final float rate = sound.getSampleRate();
    return sound.writeWav(file, (long) (times.selectionStart * rate), (long) (times.selectionEnd * rate) - 1);
  }

  // PopupController: the recording's state, the trim of its count-in, and closing the sample
  public boolean recordingFinished, editing, closeRequested;
  public long trimOffset;
  public File recordedFile;

  public void close() {
    app.clearAudioTrack();
    clear();
    closeRequested = false;
  }
}
