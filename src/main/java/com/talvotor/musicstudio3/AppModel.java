package com.talvotor.musicstudio3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES11;
import android.util.Log;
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

  // SetupScreen: polyphony choices, version, screen size class, accelerometer
  public final int[] polyphonyLevels = {8, 16, 24, 32, 64};
  public PackageInfo packageInfo;
  public Resolution resolution = Resolution.s1280x752;
  public SetupScreen setupScreen;
  public final float[] accel = new float[3];
  public final MotionSensor motionSensor;
  public boolean sensorsRequested;
  private float accelRest;

  // Keyboard: the keyboard model (songStore is another name of it)
  public final Keyboard keyboard = new Keyboard(this);
  public final Keyboard songStore = keyboard;

  // Screens (TracksView): the current screen, a ViewIds id; the screens in the build, in tab order
  public int appMode = ViewIds.TRACKS;
  public final java.util.ArrayList<Integer> screens = new java.util.ArrayList<>();
  // Set by a screen when the last finger lifts after a gesture past its bar line
  public boolean showBottomBar, menuRequested, menuToggleRequested, closeRequested, exitRequested;

  // Tracks (TracksView): other names of the painter, touches and screen flags, and the view state
  // that the tracks screen raises and consumes each frame
  public final Painter painter;
  public final TouchTracker touches = appInfo;
  public final boolean[] dirtyScreens = dirtyViews;
  public final Object stateLock = new Object();
  public final Object lock = stateLock, editLock = stateLock;
  public final StringBuilder lcdText = new StringBuilder();
  public boolean showPosition = true, lcdDirty, modified, followPlayhead = true, relayout;
  public boolean rulerDirty, playheadDirty, trackListDirty, refreshTrackList, revealSelection, resetRuler;
  public long messageUntil, lastScrubTime;

  // Song: the engine facade (one object under three names), the metronome and the song
  public final Metronome metronome = new Metronome();
  // Shop (MusicStudioActivityHelper): the shop's packages and billing; its instrument lists feed the
  // engine's purchase gate
  public final MusicStudioActivityHelper undoManager;
  // InstrumentsTab: the instruments screen (made at the first surface); loading is set while a song loads
  public InstrumentsTab instrumentsTab;
  public boolean loading;
  public final InstrumentManager effects;
  public final InstrumentManager audioEngine;
  public final InstrumentManager audio;
  public Song song;

  public AppModel(XMSActivity activity, Painter painter) {
    this.activity = activity;
    this.context = activity;
    this.layoutScale = painter;
    this.painter = painter;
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
    // Song: the default content is installed, the engine facade loads its instruments, then the
    // empty song starts
    com.talvotor.musicstudio3.Xound.DefaultContent.install(context);
    effects = new InstrumentManager(this, painter, metronome, context);
    audioEngine = effects;
    audio = effects;
    // Shop (MusicStudioActivityHelper): restores the owned packages, which the engine's purchase
    // gate reads when it starts, and sets up billing
    undoManager = new MusicStudioActivityHelper(context, this);
    ShopActivity.helper = undoManager;
    effects.start();
    undoManager.setUpBilling();
    song = new Song(painter, effects);
    // SetupScreen: version, saved keyboard options and polyphony, accelerometer as saved
    try {
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      packageInfo = new PackageInfo();
    }
    loadKeyboard(getPreferences());
    motionSensor = new MotionSensor(this, context);
    setKeyboardActive(settingsChanged.accelMode != AccelMode.None);
    Events.CONFIRMED.addListener(new RestoreDefaultsListener(this));
  }

  // SetupScreen: the accelerometer runs while the keyboard's pitch control or the effects ask for it
  public void setSensorsEnabled(boolean enabled) {
    if (enabled) motionSensor.accelerometer.start(); else motionSensor.accelerometer.stop();
  }

  public void setKeyboardActive(boolean active) {
    sensorsRequested = active;
    setSensorsEnabled(sensorsRequested || settingsChanged.accelEnabled);
    checkAxisAssignments();
  }

  public void stopAccelerometer() {
    sensorsRequested = false;
    setSensorsEnabled(settingsChanged.accelEnabled);
    checkAxisAssignments();
  }

  // Before a change to the played track (transposition): the notes played live are stopped
  public void prepareTrackForPlayback() {
    Jni.Xound.getInstance().player.stopSources(Constants.kSourceIdAll, Constants.kSourceIdAll,
        Constants.kSourceIdNil, Constants.kSourceIdAll, Constants.Urgency.StopNow);
  }

  // Pitch bend follows the accelerometer mode and the semitone setting; velocity takes the key
  // height when the pitch uses its axis
  public void checkAxisAssignments() {
    final Settings s = settingsChanged;
    s.pitchBendEnabled = sensorsRequested && (s.accelMode == AccelMode.AccelX || s.accelMode == AccelMode.AccelY);
    s.pitchBendRange = Math.round(s.accelX);
    if (!s.pitchBendEnabled) s.pitchBendValue = 0;
    if (s.pitchBendEnabled && keyboard.velocitySource == s.accelMode) keyboard.velocitySource = AccelMode.KeyY;
  }

  // A reading in g: kept in accel[] and, with pitch control on, turned into the pitch bend
  // (sensitivity accelY; adaptive calibration follows the resting tilt slowly)
  void onAcceleration(float x, float y) {
    accel[0] = x;
    accel[1] = y;
    final Settings s = settingsChanged;
    if (!s.pitchBendEnabled) return;
    float tilt = s.accelMode == AccelMode.AccelX ? x : y;
    if (s.invertAxis) tilt = -tilt;
    accelRest = s.adaptive ? accelRest + (tilt - accelRest) * 0.01f : 0;
    final float bend = Math.max(-1, Math.min(1, (tilt - accelRest) * s.accelY));
    s.pitchBendValue = Math.round(bend * 24);
  }

  public SharedPreferences getPreferences() {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  // Settings (SetupScreen): writes every setting to the preferences
  public void savePreferences() {
    final SharedPreferences.Editor editor = getPreferences().edit();
    settingsChanged.save(editor);
    saveKeyboard(editor);
    editor.apply();
    settingsChanged.modified = false;
  }

  // SetupScreen: the keyboard options the setup screen changes
  private void saveKeyboard(SharedPreferences.Editor editor) {
    editor.putBoolean("keyboard.velocity", keyboard.velocity);
    editor.putString("keyboard.velocitySource", keyboard.velocitySource.name());
    editor.putBoolean("keyboard.snap", keyboard.snap);
    editor.putBoolean("keyboard.touchBetween", keyboard.touchBetween);
    editor.putBoolean("keyboard.german", keyboard.german);
    editor.putInt("keyboard.transpose", keyboard.transpose);
    editor.putInt("polyphony", Jni.Xound.getInstance().player.getPolyphony());
  }

  private void loadKeyboard(SharedPreferences p) {
    keyboard.velocity = p.getBoolean("keyboard.velocity", keyboard.velocity);
    keyboard.velocitySource = AccelMode.valueOf(p.getString("keyboard.velocitySource", keyboard.velocitySource.name()));
    keyboard.snap = p.getBoolean("keyboard.snap", keyboard.snap);
    keyboard.touchBetween = p.getBoolean("keyboard.touchBetween", keyboard.touchBetween);
    keyboard.setGerman(p.getBoolean("keyboard.german", keyboard.german));
    keyboard.transpose = p.getInt("keyboard.transpose", keyboard.transpose);
    final Jni.Player player = Jni.Xound.getInstance().player;
    player.setPolyphony(p.getInt("polyphony", player.getPolyphony()));
  }

  // InstrumentsTab: the current keyboard row's track plays the instrument with the given id
  public void setInstrument(long id) {
    final Track track = song.getTrack(keyboard.currentRow + 1);
    if (track == null) return;
    track.setSource(audioEngine.findInstrumentById(id));
    modified = true;
    dirtyViews[ViewIds.TRACKS - 1] = true;
  }

  // Popups: the track at the index becomes the selected one
  public void selectTrack(int index) {
    if (index >= 0 && index < song.tracks.size()) song.selectedTrack = index;
    dirtyViews[ViewIds.TRACKS - 1] = true;
  }

  // Shop (InstrumentsTab): opens an activity; a missing one is logged, not thrown
  public void startActivitySafely(Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Log.e("XMS", "Cannot open " + intent, e);
    }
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
    // SetupScreen: made at the first surface, when the layout size is known
    if (setupScreen == null) {
      resolution = Resolution.of(width);
      setupScreen = new SetupScreen(layoutScale, this);
      SetupScreenRefresh.init(setupScreen);
      setupScreen.setActive(appMode == ViewIds.SETUP);
      dirtyViews[ViewIds.SETUP - 1] = true;
    }
    // InstrumentsTab: made at the first surface too
    if (instrumentsTab == null) {
      instrumentsTab = new InstrumentsTab(layoutScale, this);
    }
  }

  // One frame: replay the touches, then draw the layers in z-order
  public void onDrawFrame() {
    appInfo.process(this);
    takeScreenRequests();
    updatePlayback();
    GLES11.glClearColor(0, 0, 0, 1);
    GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    if (layoutScale.dirty.get()) return;
    // SetupScreen: its widgets show the settings
    if (setupScreen != null && dirtyViews[ViewIds.SETUP - 1]) {
      dirtyViews[ViewIds.SETUP - 1] = false;
      SetupScreenRefresh.refresh(setupScreen, this);
    }
    // InstrumentsTab: scrollbars follow the lists, sliders the current row's track
    if (instrumentsTab != null && instrumentsTab.active) InstrumentsTabRefresh.refresh(instrumentsTab, this);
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
    // SetupScreen: down taps, moves drag, up releases
    if (appMode == ViewIds.SETUP && setupScreen != null && setupScreen.active) {
      if (kind == TouchTracker.DOWN) setupScreen.handleTap();
      else if (kind == TouchTracker.MOVE) setupScreen.handleSliderDrag();
      else setupScreen.handleTouchRelease();
      // InstrumentsTab: down, drag and up go to its handlers
    if (appMode == ViewIds.INSTRUMENTS && instrumentsTab != null && instrumentsTab.active) {
      if (kind == TouchTracker.DOWN) instrumentsTab.onTouchDown();
      else if (kind == TouchTracker.MOVE) instrumentsTab.onTouchDrag();
      else instrumentsTab.onTouchUp();
    }
  }
  }

  // Screens (TracksView): shows the screen with the given id and hides the others
  public void showScreen(int id) {
    appMode = id;
    // SetupScreen: the setup screen shows while it is current
    if (setupScreen != null) setupScreen.setActive(id == ViewIds.SETUP);
    // InstrumentsTab: its category list is filled when it first shows
    if (instrumentsTab != null) {
      if (id == ViewIds.INSTRUMENTS && instrumentsTab.instrumentListPanel.items.isEmpty()) instrumentsTab.rebuildCategoryList();
      instrumentsTab.setActive(id == ViewIds.INSTRUMENTS);
    }
    dirtyViews[id - 1] = true;
    layoutScale.enabled = true;
  }

  // The argument is for the screen being shown (the keyboard's row count)
  public void showScreen(int id, int argument) {
    showScreen(id);
  }

  public int getScreen() {
    return appMode;
  }

  public void setAppMode(int id) {
    showScreen(id);
  }

  // A bar gesture moves on to the next screen in tab order; a close or exit goes back to the tracks
  void takeScreenRequests() {
    if (showBottomBar || menuRequested || menuToggleRequested) {
      final int next = screens.isEmpty() ? appMode : screens.get((screens.indexOf(appMode) + 1) % screens.size());
      if (next != appMode) showScreen(next);
    } else if ((closeRequested || exitRequested) && appMode != ViewIds.TRACKS) {
      showScreen(ViewIds.TRACKS);
    }
    showBottomBar = menuRequested = menuToggleRequested = closeRequested = exitRequested = false;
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
