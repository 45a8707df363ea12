package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES11;
import android.view.View;

import java.util.ArrayList;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.widgets.Group;

/**
 * The central object that every screen holds: the drawing root, the touches, the song and the
 * screens. XMSActivity hands it the GL frames and the touches.
 */
public final class AppModel {
  public final XMSActivity activity;
  public final Context context;
  public final Painter layoutScale;
  public final TouchTracker appInfo = new TouchTracker();
  public final Dialogs dialogs = new Dialogs();
  public final boolean[] dirtyViews = new boolean[ViewIds.ALL];

  // Settings (SetupScreen): one object under two names, saved in the preferences
  public final Settings settingsChanged = new Settings();
  public final Settings settings = settingsChanged;

  // Keyboard: the keyboard model (songStore is another name of it)
  public final Keyboard keyboard = new Keyboard(this);
  public final Keyboard songStore = keyboard;

  // Song: the engine facade (one object under three names), the metronome and the song
  public final Metronome metronome = new Metronome();
  public final PackageLists undoManager = new PackageLists();
  public final InstrumentManager effects;
  public final InstrumentManager audioEngine;
  public final InstrumentManager audio;
  public Song song;

  public AppModel(XMSActivity activity, Painter painter) {
    this.activity = activity;
    this.context = activity;
    this.layoutScale = painter;
    final float s = painter.scale;
    painter.addLabel("smallFont", Math.round(14 * s));
    painter.addLabel("mediumFont", Math.round(18 * s));
    painter.addLabel("largeFont", Math.round(24 * s));
    painter.addLabel("hugeFont", Math.round(36 * s));
    painter.addLabel("lcdFont", Math.round(22 * s));
    // Settings (SetupScreen): read back what was saved
    settingsChanged.activity = activity;
    settingsChanged.load(getPreferences());
    settingsChanged.applyPreset(settingsChanged.preset);
    // Song: the engine facade loads its instruments, then the empty song starts
    effects = new InstrumentManager(this, painter, metronome, context);
    audioEngine = effects;
    audio = effects;
    effects.start();
    song = new Song(painter, effects);
  }

  public SharedPreferences getPreferences() {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  // Settings (SetupScreen): writes every setting to the preferences
  public void savePreferences() {
    final SharedPreferences.Editor editor = getPreferences().edit();
    settingsChanged.save(editor);
    editor.apply();
    settingsChanged.modified = false;
  }

  public View findViewById(int id) {
    return activity.findViewById(id);
  }

  public void onSurfaceCreated() {
    GLES11.glDisable(GLES11.GL_DEPTH_TEST);
    GLES11.glEnable(GLES11.GL_BLEND);
    GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
    GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
  }

  public void onSurfaceChanged(int width, int height) {
    layoutScale.size.setSize(width, height);
    EnumUtils.setSurfaceSize(width, height);
    GLES11.glViewport(0, 0, width, height);
    GLES11.glMatrixMode(GLES11.GL_PROJECTION);
    GLES11.glLoadIdentity();
    GLES11.glOrthof(0, width, 0, height, -1, 1);
    GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
    GLES11.glLoadIdentity();
  }

  // One frame: replay the touches, then draw the layers in z-order
  public void onDrawFrame() {
    appInfo.process(this);
    updatePlayback();
    GLES11.glClearColor(0, 0, 0, 1);
    GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    if (layoutScale.dirty.get()) return;
    for (int i = 0; i < layoutScale.layers.size(); i++) {
      final Group layer = (Group)layoutScale.layers.get(i);
      if (!layer.visible) continue;
      layer.update();
      layer.draw();
    }
    layoutScale.enabled = false;
  }

  // A touch went down, moved or up (TouchTracker.DOWN, MOVE, UP); appInfo.touch is its record
  public void onTouch(int kind) {
  }

  // Song: playback. Each frame the playhead moves by the time passed; the notes it passes are
  // started and ended through the engine. The metronome clicks on each beat when it was on at play.
  public boolean playing;
  public boolean metronomeAtPlay;
  private double playhead;
  private long lastFrameTime;
  private final ArrayList<Track> soundingTracks = new ArrayList<Track>();
  private final ArrayList<Note> soundingNotes = new ArrayList<Note>();

  public void play() {
    if (playing) return;
    metronomeAtPlay = settingsChanged.metronome;
    for (Track track : song.tracks) {
      if (track.source != null && !track.source.isAllLoaded()) track.source.loadAll(null);
      if (track.sound != null && !track.sound.isLoaded()) track.sound.load();
    }
    playhead = Math.max(0, song.playTick);
    song.syncPlayTick();
    lastFrameTime = System.nanoTime();
    playing = true;
    // Audio clips already sounding at the playhead start from inside
    for (Track track : song.tracks) {
      if (track.mode == TrackType.AUDIO) startNotes(track, (long) playhead, (long) playhead + 1);
    }
  }

  public void startPlayback() {
    play();
  }

  // Stops the transport and releases the song's sounding notes
  public void stop() {
    pause();
    Jni.Xound.getInstance().player.stopSources(Constants.kSourceIdAllButNil, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.kSourceIdAll, Constants.Urgency.ReleaseDefault);
  }

  public void pausePlayback() {
    stop();
  }

  // Stops the transport only; the caller decides what happens to the sounding sources
  public void pause() {
    playing = false;
    soundingTracks.clear();
    soundingNotes.clear();
    song.resetPlayback();
  }

  public void stopPlayback() {
    pause();
  }

  // After edits: the tracks look for their next notes from the playhead again
  public void reschedule() {
    song.syncPlayTick();
  }

  public void rebuildPlayback() {
    reschedule();
  }

  // Live keys: velocity 0..1; the key sounds on the track's instrument until noteOff
  public void noteOn(int key, Track track, float velocity, int tick) {
    if (track == null) return;
    if (track.source != null && !track.source.isAllLoaded()) track.source.loadAll(null);
    final Note note = new Note(tick);
    note.pitch = key;
    note.velocity = Math.round(velocity * 127.0f);
    effects.playNote(track, note, Constants.kSourceIdNil, true);
  }

  public void noteOff(int key, Track track, int tick) {
    if (track == null) return;
    Jni.Xound.getInstance().player.stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdNil, key, Constants.Urgency.ReleaseDefault);
  }

  void updatePlayback() {
    if (!playing) return;
    final long now = System.nanoTime();
    final double seconds = (now - lastFrameTime) / 1e9;
    lastFrameTime = now;
    advancePlayback(playhead + seconds * song.tempo * song.ticksPerBeat / 60.0);
  }

  // Moves the playhead to the tick, playing what lies between; wraps at the loop end and stops at
  // the song end
  void advancePlayback(double to) {
    while (playing) {
      final long from = (long) playhead;
      final boolean loop = song.looping && song.loopEnd > song.loopStart && from < song.loopEnd;
      final long end = loop ? song.loopEnd : song.length;
      final long target = (long) Math.min(to, end);
      playSpan(from, target);
      playhead = Math.min(to, end);
      song.playTick = (int) playhead;
      if (to < end) return;
      if (!loop) {
        stop();
        return;
      }
      endNotes(Long.MAX_VALUE);
      to = song.loopStart + (to - end);
      playhead = song.loopStart;
      song.playTick = (int) playhead;
      song.syncPlayTick();
    }
  }

  private void playSpan(long from, long to) {
    endNotes(to);
    for (Track track : song.tracks) startNotes(track, from, to);
    final AutomationPoint[] points = (AutomationPoint[]) song.transport.points;
    while (song.transport.cursor < points.length && points[song.transport.cursor].tick < to) {
      final AutomationPoint point = points[song.transport.cursor++];
      effects.filter.setFrequency(point.value);
      effects.filter.setResonance(point.curve);
    }
    if (metronomeAtPlay && effects.currentInstrument != null) {
      for (long beat = (from + song.ticksPerBeat - 1) / song.ticksPerBeat * song.ticksPerBeat; beat < to; beat += song.ticksPerBeat) {
        effects.playPreviewNote((int) (beat % song.ticksPerBar / song.ticksPerBeat) + 1, true);
      }
    }
  }

  // Starts the track's notes that begin before to; the cursor walks the notes in start order
  private void startNotes(Track track, long from, long to) {
    while (track.cursorNote != null && track.cursorNote.start < to) {
      final Note note = track.cursorNote;
      if (!track.looping && (song.soloCount == 0 || track.paused) && note.start + note.length > from) {
        if (track.mode == TrackType.AUDIO) {
          final long frames = track.sound == null ? 0 : (long) (song.ticksToSeconds(Math.max(0, from - note.start)) * track.sound.getSampleRate());
          effects.playSustainedSample(track, note.id, frames);
        } else {
          effects.playNote(track, note, note.id, true);
        }
        soundingTracks.add(track);
        soundingNotes.add(note);
      }
      if (track.cursor != null && track.cursor.hasNext()) {
        track.cursorNote = track.cursor.nextItem();
        track.cursorTick = track.cursorNote.start;
      } else {
        track.cursorNote = null;
        track.cursorTick = 0x1000000L;
      }
    }
  }

  // Releases the sounding notes that end at or before the tick
  private void endNotes(long to) {
    for (int i = soundingNotes.size() - 1; i >= 0; i--) {
      final Note note = soundingNotes.get(i);
      if (note.start + note.length > to) continue;
      Jni.Xound.getInstance().player.stopSources(soundingTracks.get(i).serial, Constants.kSourceIdAll, note.id, Constants.kSourceIdAll, Constants.Urgency.ReleaseDefault);
      soundingNotes.remove(i);
      soundingTracks.remove(i);
    }
  }

  // Song: undo keeps song states in the project file's form. undo() goes back one state; with
  // nothing left to undo it redoes the state undone last.
  private static final int UNDO_LIMIT = 50;
  private final ArrayList<String> undoStates = new ArrayList<String>();
  private final ArrayList<Integer> undoActions = new ArrayList<Integer>();
  private final ArrayList<String> redoStates = new ArrayList<String>();
  private final ArrayList<Integer> redoActions = new ArrayList<Integer>();

  // Saves the song as it is before an edit of the given kind
  public void pushUndo(int action, int arg) {
    if (undoStates.size() >= UNDO_LIMIT) {
      undoStates.remove(0);
      undoActions.remove(0);
    }
    undoStates.add(ProjectFileIO.toText(song));
    undoActions.add(action);
    discardRedo();
  }

  public void pushSongUndo(int action) {
    pushUndo(action, 0);
  }

  public void saveUndo(int action) {
    pushUndo(action, 0);
  }

  public void saveUndo() {
    pushUndo(UndoAction.MOVE_BARS, 0);
  }

  public void saveUndoWithCount(int action, int count) {
    pushUndo(action, count);
  }

  public void undo() {
    final ArrayList<String> from = undoStates.isEmpty() ? redoStates : undoStates;
    final ArrayList<Integer> fromActions = undoStates.isEmpty() ? redoActions : undoActions;
    if (from.isEmpty()) return;
    final ArrayList<String> to = from == undoStates ? redoStates : undoStates;
    final ArrayList<Integer> toActions = from == undoStates ? redoActions : undoActions;
    final int last = from.size() - 1;
    to.add(ProjectFileIO.toText(song));
    toActions.add(fromActions.get(last));
    ProjectFileIO.fromText(song, from.remove(last));
    fromActions.remove(last);
  }

  public void discardRedo() {
    redoStates.clear();
    redoActions.clear();
  }

  public int undoCount() {
    return undoStates.size();
  }

  public int undoSize() {
    return undoCount();
  }

  public int redoCount() {
    return redoStates.size();
  }

  public int redoSize() {
    return redoCount();
  }

  public int lastUndoAction() {
    return undoActions.isEmpty() ? UndoAction.NONE : undoActions.get(undoActions.size() - 1);
  }

  public int lastUndoType() {
    return lastUndoAction();
  }
}
