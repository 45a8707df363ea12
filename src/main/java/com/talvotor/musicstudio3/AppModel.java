package com.talvotor.musicstudio3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES11;
import android.util.Log;
import android.view.View;

import com.talvotor.musicstudio3.Xound.Constants;
import com.talvotor.musicstudio3.Xound.Jni;
import com.talvotor.musicstudio3.graphics.MathUtils;
import com.talvotor.musicstudio3.graphics.Painter;
import com.talvotor.musicstudio3.graphics.Point;
import com.talvotor.musicstudio3.graphics.Rect;
import com.talvotor.musicstudio3.graphics.Size;
import com.talvotor.musicstudio3.graphics.widgets.ButtonFrame;
import com.talvotor.musicstudio3.graphics.widgets.Meter;
import com.talvotor.musicstudio3.graphics.widgets.Sprite;
import com.talvotor.musicstudio3.graphics.widgets.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

  // KeyboardScreen: other names of the painter and the touches, the wave editor (listener and
  // waveEditor are one object), the screen and its state flags
  public final WaveEditor listener;
  public final WaveEditor waveEditor;
  public KeyboardScreen keyboardScreen;
  public boolean recording, restoring, refreshRequested, pendingPrompt;
  public boolean accelEnabled;

  // Song: the engine facade (one object under three names), the metronome and the song
  public final Metronome metronome = new Metronome();
  public final InstrumentManager effects;
  public final InstrumentManager audioEngine;
  public final InstrumentManager audio;
  public Song song;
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
  // MixerControls: the LCD text under its other name; refresh flags raised with the playhead flag
  public final StringBuilder percentBuilder = lcdText;
  public final StringBuilder transposeText = lcdText;
  // Shop (MusicStudioActivityHelper): the shop's packages and billing; its instrument lists feed the
  // engine's purchase gate
  public final MusicStudioActivityHelper undoManager;
  // InstrumentsTab: the instruments screen (made at the first surface); loading is set while a song loads
  public InstrumentsTab instrumentsTab;
  public boolean loading;

  public AppModel(XMSActivity activity, Painter painter) {
    this.activity = activity;
    this.context = activity;
    this.layoutScale = painter;
    this.painter = painter;
    // The screens in the build, in tab order
    screens.add(ViewIds.TRACKS);
    screens.add(ViewIds.KEYBOARD);
    screens.add(ViewIds.INSTRUMENTS);
    screens.add(ViewIds.EFFECTS);
    screens.add(ViewIds.SETUP);
    screens.add(ViewIds.PROJECTS);
    this.listener = new WaveEditor(this);
    this.waveEditor = listener;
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
    // A new song starts with one track, played by the keyboard's first row
    song.createTrack().setLastIndex(1);
    // ProjectBrowser: the app's folders and the projects screen
    fileBrowser = new FileBrowser(this, context.getExternalFilesDir(null));
    projectBrowser = new ProjectBrowser(painter, this);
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
    accelPending = true;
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
    editor.putBoolean("keyboard.fullKeyTouch", keyboard.fullKeyTouch);
    editor.putBoolean("keyboard.german", keyboard.german);
    editor.putInt("keyboard.transpose", keyboard.transpose);
    editor.putInt("polyphony", Jni.Xound.getInstance().player.getPolyphony());
  }

  private void loadKeyboard(SharedPreferences p) {
    keyboard.velocity = p.getBoolean("keyboard.velocity", keyboard.velocity);
    keyboard.velocitySource = AccelMode.valueOf(p.getString("keyboard.velocitySource", keyboard.velocitySource.name()));
    keyboard.snap = p.getBoolean("keyboard.snap", keyboard.snap);
    keyboard.fullKeyTouch = p.getBoolean("keyboard.fullKeyTouch", keyboard.fullKeyTouch);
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
    if (track.source != null && !track.source.isAllLoaded()) track.source.loadAll(null);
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
    // KeyboardScreen: built once the surface size is known; later sizes lay its keys out again
    layoutScale.surface.changed = true;
    if (keyboardScreen == null) {
      final ArrayList before = new ArrayList(layoutScale.layers);
      keyboardScreen = new KeyboardScreen(layoutScale, this);
      for (Object layer : layoutScale.layers) {
        if (!before.contains(layer)) keyboardLayers.add((Group) layer);
      }
      showKeyboardLayers(appMode == ViewIds.KEYBOARD);
    }
    createEffectsScreen();
    // Popups: built once the surface has its size
    if (popup == null) popup = new PopupController(this);
    // InstrumentsTab: made at the first surface too
    if (instrumentsTab == null) {
      instrumentsTab = new InstrumentsTab(layoutScale, this);
    }
    // TracksView: the first screen, made at the first surface; its NOTES mode is the note editor
    if (tracksView == null) {
      tracksView = new TracksView(layoutScale, this);
      noteEditor = tracksView.noteEditor;
      tracksView.setVisible(appMode == ViewIds.TRACKS);
      // The tracks screen's hint and the keyboard's tips show once, after the first start
      if (!getPreferences().getBoolean("hintsShown", false)) {
        tracksView.hintPending = true;
        keyboardScreen.tipsPending = true;
        getPreferences().edit().putBoolean("hintsShown", true).apply();
      }
    }
  }

  // One frame: replay the touches, then draw the layers in z-order
  public void onDrawFrame() {
    // Popups: laid out again when dialogs change, before the touches are routed, and refreshed
    // each frame over the current screen
    if (popup != null) {
      layOutPopup();
      popup.onTick();
    }
    appInfo.process(this);
    updatePlayback();
    updateFilterFromAccel();
    updateKeyboardScreen();
    takeScreenRequests();
    updateEffectsScreen();
    updateProjects();
    // Note editor: what it marks dirty is the tracks screen, which hosts it
    if (dirtyViews[ViewIds.NOTE_EDITOR - 1]) {
      dirtyViews[ViewIds.NOTE_EDITOR - 1] = false;
      dirtyViews[ViewIds.TRACKS - 1] = true;
    }
    if (tracksView != null && tracksView.visible) tracksView.update();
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
    layoutScale.surface.changed = false;
  }

  // A touch went down, moved or up (TouchTracker.DOWN, MOVE, UP); appInfo.touch is its record
  public void onTouch(int kind) {
    // Popups: an open popup takes the touches first
    if (popup != null && popup.active) {
      PopupTouch.onTouch(this, popup, kind);
      return;
    }
    if (appMode == ViewIds.PROJECTS) projectBrowser.touchListener.onTouch(kind);
    // SetupScreen: down taps, moves drag, up releases
    if (appMode == ViewIds.SETUP && setupScreen != null && setupScreen.active) {
      if (kind == TouchTracker.DOWN) setupScreen.handleTap();
      else if (kind == TouchTracker.MOVE) setupScreen.handleSliderDrag();
      else setupScreen.handleTouchRelease();
    }
    // InstrumentsTab: down, drag and up go to its handlers
    if (appMode == ViewIds.INSTRUMENTS && instrumentsTab != null && instrumentsTab.active) {
      if (kind == TouchTracker.DOWN) instrumentsTab.onTouchDown();
      else if (kind == TouchTracker.MOVE) instrumentsTab.onTouchDrag();
      else instrumentsTab.onTouchUp();
    }
    // KeyboardScreen
    if (appMode == ViewIds.KEYBOARD && keyboardScreen != null) {
      if (kind == TouchTracker.DOWN) KeyboardTouches.down(keyboardScreen);
      else if (kind == TouchTracker.MOVE) keyboardScreen.handleTouchMove();
      else keyboardScreen.handleTouchUp();
    }
    if (appMode == ViewIds.EFFECTS && effectsPanel != null) touchEffectsScreen(kind);
    // TracksView: down, move and up go to its handlers
    if (appMode == ViewIds.TRACKS && tracksView != null && tracksView.visible) {
      if (kind == TouchTracker.DOWN) {
        // The note editor's and the bar editor's MOVE saved the undo state when it began
        // (PianoRollEditor.setMode, TrackEditMenu.setMode), so a drag in it saves no other on release
        undoSaved = tracksView.mode == ViewMode.NOTES && noteEditor.mode == EditMode.MOVE
            || tracksView.mode == ViewMode.BARS && tracksView.barEditor.mode == BarTool.MOVE;
        tracksView.onTouchDown();
      } else if (kind == TouchTracker.MOVE) tracksView.onTouchMove();
      else {
        tracksView.onTouchUp();
        // Note editor: a lift ends its selection rectangle
        noteEditor.pianoRollView.showSelection = false;
      }
    }
  }

  // ProjectBrowser: the file browser, the projects screen, loading, saving and sharing songs
  public FileBrowser fileBrowser;
  public ProjectBrowser projectBrowser;
  public File importSource;
  // The file the export popup's OK was tapped on: the export reads no later selection
  public File exportSource;
  public int importType;
  public boolean overwriteConfirmed;
  public boolean exportInProgress;
  private File shareResult;

  // Each frame: the projects screen is shown while it is current, a finished load reads the
  // folder again, and the buttons follow the selection
  void updateProjects() {
    projectBrowser.setVisible(appMode == ViewIds.PROJECTS);
    if (fileBrowser.reload) {
      fileBrowser.reload = false;
      fileBrowser.openDirectory(fileBrowser.currentDir);
    }
    if (projectBrowser.projectList.scrollChanged) projectBrowser.updateScrollbar();
    // Export and Share stay pressed while their dialog is open
    final int pressed = com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.PRESSED - 1;
    if (dialogs.getType() == AlertType.NONE
        && (projectBrowser.exportButton.state == pressed || projectBrowser.shareButton.state == pressed)) {
      dirtyViews[ViewIds.PROJECTS - 1] = true;
    }
    if (!dirtyViews[ViewIds.PROJECTS - 1]) return;
    dirtyViews[ViewIds.PROJECTS - 1] = false;
    // Folders and the parent row open by a tap, not by Load; the parent row can't be deleted
    final boolean none = fileBrowser.selectedIndex < 0;
    final FileType type = fileBrowser.selectedType();
    final boolean folder = type == FileType.Dir || type == FileType.ParentDir;
    enable(projectBrowser.loadButton, !none && !folder && type != FileType.Instr && type != FileType.Ini);
    enable(projectBrowser.deleteButton, !none && type != FileType.ParentDir);
    enable(projectBrowser.exportButton, !none && !folder);
    enable(projectBrowser.shareButton, !none && !folder);
  }

  // A button pressed for an open dialog stays pressed until the dialog closes
  private void enable(com.talvotor.musicstudio3.graphics.widgets.Checkbox button, boolean on) {
    if (button.state == com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.PRESSED - 1
        && dialogs.getType() != AlertType.NONE) return;
    button.setState((on ? com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.NORMAL
        : com.talvotor.musicstudio3.graphics.widgets.ButtonFrame.DISABLED) - 1);
  }

  public void showProgress(int message) {
    dialogs.show(AlertType.BUSY, ProgressMessage.TEXTS[message], "");
  }

  // An empty song, as at the start
  public void newProject() {
    synchronized (stateLock) {
      if (playing) pausePlayback();
      ProjectFileIO.fromText(song, ProjectFileIO.toText(new Song(layoutScale, audioEngine)));
      // InstrumentsTab: as at the start, one track played by the keyboard's first row
      song.createTrack().setLastIndex(1);
      effects.delay.setTempo(song.tempo);
      modified = false;
    }
    for (int i = 0; i < dirtyViews.length; i++) dirtyViews[i] = true;
  }

  // Saves the song as "<name>.xms" in the current folder (only its beat tracks in the beats
  // folder); an existing file is overwritten only after the OVERWRITE_SONG question
  public void saveAsBeat() {
    final File dir = fileBrowser.currentDir;
    final File file = new File(dir, song.name + ".xms");
    if (file.exists() && !overwriteConfirmed) {
      dialogs.show(AlertType.OVERWRITE_SONG, "File already exists", String.format("Overwrite %s?", file.getName()));
      return;
    }
    overwriteConfirmed = false;
    final LoadResult result;
    Song saved = song;
    synchronized (stateLock) {
      if (dir.equals(fileBrowser.beatsDir)) {
        saved = new Song(layoutScale, audioEngine);
        ProjectFileIO.fromText(saved, ProjectFileIO.toText(song));
        for (int i = saved.tracks.size() - 1; i >= 0; i--) {
          if (!Song.isBeatTrack(saved.tracks.get(i))) saved.removeTrack(i);
        }
      }
      result = ProjectFileIO.save(saved, file);
    }
    if (result != LoadResult.Success) {
      dialogs.show(AlertType.ERROR, "Error saving song", String.format("An error occured while saving\n%s", file.getName()));
      return;
    }
    // A copy that left tracks out (the beat tracks alone) does not save the song
    if (saved.tracks.size() == song.tracks.size()) modified = false;
    fileBrowser.openDirectory(dir);
    projectBrowser.selectItem(fileBrowser.items.indexOf(file));
    FileBrowser.report(file.getName() + " saved.");
  }

  // The SHARE question's Yes: the selected file goes into a zip of its name
  public void share() {
    final File file = fileBrowser.selectedFile();
    shareResult = zip(file, new ArrayList<File>());
  }

  // The same for a project with audio: the zip holds the audio files it plays too
  public void mixdownAndShare() {
    final File file = fileBrowser.selectedFile();
    final Collection<File> audio = ProjectFileIO.referencedFiles(file);
    shareResult = zip(file, audio == null ? new ArrayList<File>() : audio);
  }

  // Shares what share() or mixdownAndShare() made, or else the file itself
  public void finishShare(File file) {
    final File result = shareResult;
    shareResult = null;
    exportInProgress = false;
    shareFile(result != null ? result : file);
  }

  // Hands the file to another app through the share chooser
  public void shareFile(File file) {
    final Uri uri = SharedFileProvider.uriFor(file);
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(new SharedFileProvider().getType(uri));
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    final Intent chooser = Intent.createChooser(intent, "Share " + file.getName());
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(chooser);
  }

  // "<cache>/share/<base>.zip" with the file and the others, or null if it can't be written
  private File zip(File file, Collection<File> others) {
    final File dir = new File(context.getCacheDir(), "share");
    dir.mkdirs();
    final File zip = new File(dir, FileExtensions.baseName(file) + ".zip");
    final ArrayList<File> files = new ArrayList<File>();
    files.add(file);
    files.addAll(others);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      final byte[] buffer = new byte[65536];
      final java.util.HashSet<String> names = new java.util.HashSet<String>();
      for (File f : files) {
        if (!f.isFile()) continue;
        String name = f.getName();
        for (int i = 2; !names.add(name); i++) name = i + "_" + f.getName();
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
          for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        out.closeEntry();
      }
    } catch (IOException e) {
      return null;
    }
    return zip;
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
    // A count-in starts before the song (negative ticks); notes sound from tick 0 on. A Play at or
    // past the song end starts again from the restart tick
    if (!recording && song.playTick >= song.length) song.seekToRestart();
    playhead = song.playTick;
    song.syncPlayTick();
    lastFrameTime = System.nanoTime();
    playing = true;
    dirtyViews[ViewIds.KEYBOARD - 1] = dirtyViews[ViewIds.TRACKS - 1] = true;   // the transport buttons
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
    dirtyViews[ViewIds.KEYBOARD - 1] = dirtyViews[ViewIds.TRACKS - 1] = true;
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
    keyboard.setPressed(track, key, true);
    if (recording) recordNoteOn(key, track, note.velocity, tick);
  }

  public void noteOff(int key, Track track, int tick) {
    if (track == null) return;
    Jni.Xound.getInstance().player.stopSources(track.serial, Constants.kSourceIdAll, Constants.kSourceIdNil, key, Constants.Urgency.ReleaseDefault);
    keyboard.setPressed(track, key, false);
    if (recording) recordNoteOff(key, track, tick);
  }

  void updatePlayback() {
    if (!playing || mixingDown || audioHeld) return;
    final long now = System.nanoTime();
    final double seconds = (now - lastFrameTime) / 1e9;
    lastFrameTime = now;
    advancePlayback(playhead + seconds * song.tempo * song.ticksPerBeat / 60.0);
  }

  // Moves the playhead to the tick, playing what lies between; wraps at the loop end and stops at
  // the song end unless recording
  void advancePlayback(double to) {
    while (playing) {
      final long from = (long) playhead;
      final boolean loop = song.looping && song.loopEnd > song.loopStart && from < song.loopEnd;
      // A recording runs on past the song end
      final long end = loop ? song.loopEnd : recording ? Long.MAX_VALUE : song.length;
      final long target = (long) Math.min(to, end);
      playSpan(from, target);
      playhead = Math.min(to, end);
      song.playTick = (int) playhead;
      // TracksView and KeyboardScreen: the playhead and LCDs follow a moved position
      if (song.playTick != from) playheadDirty = lcdDirty = true;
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
      for (long beat = Math.floorDiv(from + song.ticksPerBeat - 1, song.ticksPerBeat) * song.ticksPerBeat; beat < to; beat += song.ticksPerBeat) {
        effects.playPreviewNote((int) (Math.floorMod(beat, song.ticksPerBar) / song.ticksPerBeat) + 1, true);
      }
    }
  }

  // Starts the track's notes that begin before to; the cursor walks the notes in start order
  private void startNotes(Track track, long from, long to) {
    while (track.cursorNote != null && track.cursorNote.start < to) {
      final Note note = track.cursorNote;
      if (!track.muted && (song.soloCount == 0 || track.solo) && note.start + note.length > from) {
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
    redoStates.clear();
    redoActions.clear();
    undoSaved = true;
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
    restored();
  }

  // After an undo or redo the screens show the restored song (ruler, list and tracks screen, as
  // UndoTask marks them, and the keyboard's instrument icon), the delay takes its tempo, and the
  // open note editor edits the restored track
  private void restored() {
    effects.delay.setTempo(song.tempo);
    if (noteEditor != null && noteEditor.active) {
      noteEditor.pianoRollView.sequence = song.selectedTrack();
      noteEditor.pianoRollView.needsRedraw = true;
    }
    rulerDirty = true;
    trackListDirty = true;
    dirtyViews[ViewIds.TRACKS - 1] = true;
    dirtyViews[ViewIds.KEYBOARD - 1] = true;
  }

  // Drops the undo step saved last (and its action), for an edit that left the song as it was
  public void discardRedo() {
    undoStates.remove(undoStates.size() - 1);
    undoActions.remove(undoActions.size() - 1);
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

  // KeyboardScreen: switching to it (rows: the key rows to show), its frame and its calls

  public int getScreen() {
    return appMode;
  }

  // The current screen; each screen in the build shows while it is current
  public void showScreen(int id) {
    appMode = id;
    if (keyboardScreen != null) {
      // Leaving, the screen hides its own parts (the wave editor) before its layers are saved
      if (id != ViewIds.KEYBOARD) keyboardScreen.setVisible(false);
      showKeyboardLayers(id == ViewIds.KEYBOARD);
      keyboardScreen.setVisible(id == ViewIds.KEYBOARD);
    }
    if (setupScreen != null) setupScreen.setActive(id == ViewIds.SETUP);
    // InstrumentsTab: its category list is filled when it first shows
    if (instrumentsTab != null) {
      if (id == ViewIds.INSTRUMENTS && instrumentsTab.instrumentListPanel.items.isEmpty()) instrumentsTab.rebuildCategoryList();
      instrumentsTab.setActive(id == ViewIds.INSTRUMENTS);
    }
    if (tracksView != null) tracksView.setVisible(id == ViewIds.TRACKS);
    dirtyViews[id - 1] = true;
    layoutScale.enabled = true;
  }

  // KeyboardScreen: the layers it made are hidden while another screen is current; each keeps
  // the visibility the screen gave it for when it shows again
  private final ArrayList<Group> keyboardLayers = new ArrayList<Group>();
  private final ArrayList<Boolean> keyboardLayersShown = new ArrayList<Boolean>();

  private void showKeyboardLayers(boolean show) {
    if (!show && keyboardLayersShown.isEmpty()) {
      for (Group layer : keyboardLayers) {
        keyboardLayersShown.add(layer.visible);
        layer.visible = false;
      }
    } else if (show && !keyboardLayersShown.isEmpty()) {
      for (int i = 0; i < keyboardLayers.size(); i++) keyboardLayers.get(i).visible = keyboardLayersShown.get(i);
      keyboardLayersShown.clear();
    }
  }

  public void showScreen(int id, int rows) {
    if (id == ViewIds.KEYBOARD) keyboard.setRowCount(rows, false);
    showScreen(id);
  }

  void updateKeyboardScreen() {
    if (appMode != ViewIds.KEYBOARD || keyboardScreen == null) return;
    waveEditor.update();
    keyboardScreen.update();
    KeyboardTouches.showPressedKeys(keyboardScreen);
  }

  /** Keeps the key rows' scroll within the keys (50 white keys) and lays them out again. */
  public void updateKeyboardScroll() {
    for (KeyRow row : keyboard.rows) {
      final float width = EnumUtils.getDimension(DimenIds.KEY_WIDTH) * row.zoom;
      final float min = Math.min(0, layoutScale.size.width - 50 * width);
      row.target = Math.max(min, Math.min(0, row.target));
    }
    keyboard.layoutDirty = false;
    keyboard.keysDirty = true;
  }

  /** Releases every held key and puts the rows back at their start. */
  public void resetKeyboard() {
    for (KeyRow row : keyboard.rows) {
      for (KeyRow.Cell cell : row.cells) cell.pressed = false;
    }
    keyboard.zoomReset = true;
    keyboard.layoutDirty = true;
  }

  /** Stops what the keys of the row tracks still sound, before the track or its settings change. */
  public void prepareTrackForPlayback() {
    for (int row = 0; row < 2; row++) {
      final Track track = song.getTrack(row + 1);
      if (track == null) continue;
      for (int key = 0; key < 85; key++) {
        if (keyboard.rows[row].cells[key].pressed) noteOff(key, track, song.playTick);
      }
    }
  }

  // Popups: the popup layer, the wave editor's model, and the state the popups' answers change
  public PopupController popup;
  private int popupSerial;
  public Runnable pendingAction;
  public volatile boolean taskRunning;
  public int aacBitrate = 128000;
  public boolean useLoopRange, resampleOnImport, autosavePending, continuePlayback, keyboardChanged;
  public boolean mixerChanged, playheadNeedsUpdate, projectChanged, recordingMonitored;
  public String recordingName = "";

  public void confirmAction() {
    final Runnable action = pendingAction;
    pendingAction = null;
    if (action != null) action.run();
  }

  public void refreshTracks() {
    reschedule();
    dirtyViews[ViewIds.TRACKS - 1] = true;
    dirtyViews[ViewIds.TIMELINE - 1] = true;
  }

  public void refreshViews() {
    for (int i = 0; i < dirtyViews.length; i++) dirtyViews[i] = true;
  }

  // The mixer screen reads its controls again from the song
  public void resetMixer() {
    mixerChanged = true;
  }

  public void updateSelection() {
    dirtyViews[ViewIds.TRACKS - 1] = true;
  }

  public void setPlaybackFlag(boolean on) {
    if (!on) setRecording(false);
  }

  public void setRecordingName(String name) {
    recordingName = name;
  }

  // The tempo in BPM, which the delay follows; a committed change marks the song modified
  public void setTempo(float bpm, boolean commit) {
    song.tempo = bpm;
    effects.delay.setTempo(song.tempo);
    dirtyViews[ViewIds.TIMELINE - 1] = true;
    if (commit) modified = true;
  }

  // Renders the song (or its loop range) through the engine's mixer into a 16-bit stereo WAV
  public boolean mixdown(Song mix, File out, boolean loopOnly) {
    synchronized (stateLock) {
      final Song saved = song;
      if (playing) pause();
      song = mix;
      mixingDown = true;
      try {
        final boolean range = loopOnly && mix.loopEnd > mix.loopStart;
        final long from = range ? mix.loopStart : 0;
        // A song saved with length 0 runs to its notes' end (as Song.updateSongLength fits it)
        if (mix.length <= 0) mix.updateSongLength(false);
        final long to = range ? mix.loopEnd : mix.length > 0 ? mix.length : mix.computeSongLength();
        mix.looping = false;
        mix.playTick = (int) from;
        out.delete();
        play();
        metronomeAtPlay = false;
        final int block = 1024;
        final double ticksPerFrame = mix.tempo * mix.ticksPerBeat / 60.0 / Jni.Xound.getInstance().engine.getSampleRate();
        boolean written = false;
        while (playhead < to && !dialogs.cancelled) {
          advancePlayback(Math.min(to, playhead + block * ticksPerFrame));
          if (!Jni.Xound.getInstance().renderToWav(out, block, written)) break;
          written = true;
          dialogs.setProgress((float) ((playhead - from) / Math.max(1, to - from)));
          if (!playing) break;
        }
        stop();
        return written && !dialogs.cancelled;
      } finally {
        mixingDown = false;
        song = saved;
      }
    }
  }

  public void loadDefaultInstrument() {
    final Track track = song.getTrack(1);
    if (track != null && track.source != null) track.source.loadAll(null);
  }

  public void setAccelerometer(boolean enabled) {
    accelEnabled = enabled;
    setSensorsEnabled(enabled || sensorsRequested);
    settingsChanged.accelConfigured = true;
    dirtyViews[ViewIds.KEYBOARD - 1] = true;
  }

  /** Removes the selected audio track's clips and sound. */
  public void clearAudioTrack() {
    final Track track = song.getSelectedTrack();
    if (track == null || track.mode != TrackType.AUDIO) return;
    track.notes.clear();
    track.sound = null;
    song.updateSongLength(false);
    dirtyViews[ViewIds.KEYBOARD - 1] = true;
  }

  // Recording keys: the notes played go into the selected track from the play position; with
  // count-in bars the playhead starts that many bars early (negative ticks)
  private final java.util.HashMap<Integer, Note> heldNotes = new java.util.HashMap<Integer, Note>();
  private boolean metronomeBeforeRecording;

  private void layOutPopup() {
    if (dialogs.serial != popupSerial) {
      popupSerial = dialogs.serial;
      popup.onPopupStateChanged(true);
    }
  }

  // The RECORD popup names the take and sets its metronome before the recording starts
  public void setRecording(boolean on) {
    if (on && !recording && dialogs.getType() == AlertType.RECORD) {
      if (popup != null) layOutPopup();
      startAudioRecording();
    }
    if (!on) stopAudioRecording();
    recording = on;
    dirtyViews[ViewIds.KEYBOARD - 1] = true;
  }

  public void prepareRecording() {
    if (appMode == ViewIds.EFFECTS) {
      prepareFilterRecording();
      return;
    }
    if (settingsChanged.countInBars > 0) {
      song.setPlayTick((int) song.restartTick - settingsChanged.countInBars * song.ticksPerBar);
    }
  }

  public void startRecording() {
    if (appMode == ViewIds.EFFECTS) {
      startFilterRecording();
      return;
    }
    pushUndo(UndoAction.ADD_NOTES, 0);
    setRecording(true);
    metronomeBeforeRecording = settingsChanged.metronome;
    settingsChanged.metronome = settingsChanged.recordMetronome;
    if (!playing) play();
    else metronomeAtPlay = settingsChanged.recordMetronome;
    Events.recordingStarted.fire();
  }

  public void stopRecording() {
    if (appMode == ViewIds.EFFECTS) {
      stopFilterRecording();
      return;
    }
    for (java.util.Map.Entry<Integer, Note> held : heldNotes.entrySet()) {
      held.getValue().length = Math.max(1, song.playTick - held.getValue().start);
    }
    heldNotes.clear();
    final boolean empty = song.length == 0;
    song.updateSongLength(false);
    // The first bars of an empty song show on the tracks screen as a loaded song's do
    if (empty && song.length > 0) Events.songLoaded.fire();
    settingsChanged.metronome = metronomeBeforeRecording;
    setRecording(false);
  }

  private void recordNoteOn(int key, Track track, int velocity, int tick) {
    if (tick < 0 || track != song.getSelectedTrack() || track.mode != TrackType.INSTRUMENT) return;
    final Note note = track.createNote(key, tick, 1);
    note.velocity = velocity;
    note.selected = false;
    song.recordedNotes.add(note);
    modified = true;
    heldNotes.put(key, note);
  }

  private void recordNoteOff(int key, Track track, int tick) {
    final Note note = heldNotes.remove(key);
    if (note != null) note.length = Math.max(1, tick - note.start);
  }

  // The note editor (NOTE_EDITOR, EDITOR) is the tracks screen in its NOTES mode; the tracks
  // screen's own buttons leave it
  public void setAppMode(int id) {
    showScreen(id == ViewIds.NOTE_EDITOR ? ViewIds.TRACKS : id);
    if (id != ViewIds.NOTE_EDITOR) return;
    tracksView.setMode(ViewMode.NOTES);
    noteEditor.pianoRollView.layout();
  }

  // A lift in a screen's top strip (each screen raises one of the five flags for it) moves on to the
  // next screen in tab order; the last one goes back to the tracks
  void takeScreenRequests() {
    if (showBottomBar || menuRequested || menuToggleRequested || closeRequested || exitRequested) {
      final int next = screens.get((screens.indexOf(appMode) + 1) % screens.size());
      if (next != appMode) showScreen(next);
    }
    showBottomBar = menuRequested = menuToggleRequested = closeRequested = exitRequested = false;
  }

  // Effects (EffectsPanel): other names of the dirty flags and touches, the effects screen's state
  // (filter pad, recording of the filter row, sensors) and its per-frame refresh from the engine
  public final boolean[] changed = dirtyViews;
  public final TouchTracker input = appInfo;
  public EffectsPanel effectsPanel;
  public boolean effectsChanged, filterMoved;
  public Point lastFilterPosition = new Point();
  public long recordStart;

  void createEffectsScreen() {
    if (effectsPanel != null) return;
    effectsPanel = new EffectsPanel(layoutScale, this);
  }

  void touchEffectsScreen(int kind) {
    if (kind == TouchTracker.DOWN) effectsPanel.onTouchDown();
    else if (kind == TouchTracker.MOVE) effectsPanel.onTouchMove();
    else effectsPanel.onTouchUp();
  }

  public void updateAccelerometer() {
    setSensorsEnabled(sensorsRequested || settingsChanged.accelEnabled);
  }

  // With Accel on, each new reading moves the filter as a finger on the pad would: the x tilt
  // the frequency, the y tilt the height (the resonance is its square), around the pad's middle;
  // the axis menu picks which move ("Y Axis" also stands for the keyboard's other modes),
  // sensitivity scales the tilt, invertAxis turns it round. Kept and recorded as pad moves are.
  private volatile boolean accelPending;

  void updateFilterFromAccel() {
    if (!accelPending || !settingsChanged.accelEnabled) return;
    accelPending = false;
    final Settings s = settingsChanged;
    final float scale = (s.invertAxis ? -s.sensitivity : s.sensitivity) / 4.0F;
    final Jni.Filter filter = effects.filter;
    float frequency = filter.getFrequency(), resonance = filter.getResonance();
    if (s.accelMode == AccelMode.AccelXY || s.accelMode == AccelMode.AccelX) {
      frequency = MathUtils.clamp(0.0F, 0.5F + accel[0] * scale, 1.0F);
    }
    if (s.accelMode != AccelMode.AccelX) {
      final float height = MathUtils.clamp(0.0F, 0.5F + accel[1] * scale, 1.0F);
      resonance = height * height;
    }
    if (playing) filterMoved = true;
    filter.setFrequency(frequency);
    filter.setResonance(resonance);
    if (Math.abs(frequency - lastFilterPosition.x) > 0.005F || Math.abs(resonance - lastFilterPosition.y) > 0.005F) {
      if (recording && song.playTick >= (int) recordStart) song.addAutomationPoint(song.playTick, frequency, resonance);
      lastFilterPosition = new Point(frequency, resonance);
      changed[ChangeFlag.EFFECTS - 1] = true;
    }
  }

  // Recording starts where the playhead stands before a count-in
  public void prepareFilterRecording() {
    recordStart = song.playTick;
  }

  public void startFilterRecording() {
    if (playing) recordStart = song.playTick;
    recording = true;
    play();
  }

  // The recorded filter points replace the song's filter row over the recorded span
  public void stopFilterRecording() {
    recording = false;
    final ArrayList<AutomationPoint> pending = song.transport.pendingPoints;
    if (pending.isEmpty()) return;
    final int from = pending.get(0).tick, to = pending.get(pending.size() - 1).tick;
    final ArrayList<AutomationPoint> points = new ArrayList<AutomationPoint>();
    for (AutomationPoint point : (AutomationPoint[]) song.transport.points) {
      if (point.tick < from || point.tick > to) points.add(point);
    }
    points.addAll(pending);
    pending.clear();
    java.util.Collections.sort(points, (a, b) -> Long.compare(a.tick, b.tick));
    song.transport.points = points.toArray(new AutomationPoint[0]);
    modified = true;
  }

  // Shows or hides the screen; while shown, the widgets follow the engine's effects
  void updateEffectsScreen() {
    if (effectsPanel == null) return;
    final boolean shown = appMode == ViewIds.EFFECTS;
    if (shown && !effectsPanel.active) dirtyViews[ViewIds.EFFECTS - 1] = true;
    effectsPanel.setActive(shown);
    if (!shown) return;
    if (Jni.Xound.getInstance().isIdle()) {
      for (Meter meter : effectsPanel.meters) meter.setValue(-37.0F);
    } else {
      // The limiter's needles show the output's peak in dB, from the -37 rest up to 0 dB
      Jni.Xound.getInstance().getOutputLevels(meterLevels);
      for (int i = 0; i < 2; i++) {
        effectsPanel.meters[i].setValue(meterLevels[i] > 0.0F
            ? MathUtils.clamp(-37.0F, 20.0F * MathUtils.log10(meterLevels[i]), 0.0F) : -37.0F);
      }
    }
    if (!dirtyViews[ViewIds.EFFECTS - 1]) return;
    dirtyViews[ViewIds.EFFECTS - 1] = false;
    refreshEffects(effectsPanel);
  }

  private final float[] meterLevels = new float[2];

  private static float knobAngle(int index) {
    return (index - 1) * 90.0F;
  }

  void refreshEffects(EffectsPanel p) {
    final InstrumentManager e = effects;
    p.limiterSlider.setValue(e.clipper.getGain() * 100.0F);
    p.reverbTimeSlider.setValue(e.reverb.getTime());
    p.reverbBrightnessSlider.setValue(e.reverb.getBrightness());
    p.reverbDryWetSlider.setValue(e.reverb.getDryWet());
    p.reverbStereoSlider.setValue(e.reverb.getStereoSpread());
    p.reverbTypeKnob.setRotation(knobAngle(e.reverb.getTypeInt()));
    p.reverbQualityKnob.setRotation(knobAngle(e.reverb.getQualityInt()));
    p.feedbackSlider.setValue(e.delay.getFeedback());
    p.delayDryWetSlider.setValue(e.delay.getDryWet());
    p.delayTimingKnob.setRotation(knobAngle(e.delay.getTiming() - 1));
    final Sprite[] notes = {p.note1Button, p.note2Button, p.note4Button, p.note8Button, p.note16Button, p.note32Button};
    for (int i = 0; i < notes.length; i++) notes[i].setFrame(e.delay.getTime() == 1 << i ? 1 : 0);
    final float[] gains = {e.equalizer.getGainLowDb(), e.equalizer.getGainMidDb(), e.equalizer.getGainHighDb()};
    final DimenIds[] bands = {DimenIds.eq_low, DimenIds.eq_mid, DimenIds.eq_high};
    for (int i = 0; i < 3; i++) {
      p.eqKnobs[i].setValue(gains[i]);
      final Rect band = EnumUtils.getRect(bands[i]);
      p.eqBackgrounds[i].setSize(new Size(band.size.width, band.size.height * 0.5F * (gains[i] / 10.0F + 1.0F)));
    }
    p.overdriveSlider.setValue(e.distortion.getOverdrive());
    p.distortionTypeKnob.setRotation(e.distortion.getType() == 1 ? -90.0F : 90.0F);
    p.filterTypeKnob.setRotation(knobAngle(e.filter.getTypeInt()));
    p.filterTarget.setPosition(new Point(p.filterArea.origin.x + e.filter.getFrequency() * p.filterArea.size.width,
        p.filterArea.origin.y + (float) Math.sqrt(e.filter.getResonance()) * p.filterArea.size.height));
    final Jni.Effect[] tabs = {null, e.reverb, e.delay, e.equalizer, e.distortion, e.filter};
    for (int i = 1; i < tabs.length; i++) {
      p.powerButtons[i].setState(tabs[i].isEnabled() ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
      p.limitCheckboxes[i].setState(e.previewBus.hasEffect(tabs[i]) ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
    }
    final Settings s = settingsChanged;
    p.snapBackCheckbox.setState(s.accelEnabled ? ButtonFrame.INACTIVE - 1 : s.snapBack ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
    p.accelCheckbox.setState(s.accelEnabled ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
    p.recordButton.setState(recording ? ButtonFrame.PRESSED - 1 : ButtonFrame.NORMAL - 1);
    p.accelAxisMenu.select(s.accelMode == AccelMode.AccelXY ? 0 : s.accelMode == AccelMode.AccelX ? 1 : 2);
    p.accelSpeedMenu.select(s.sensitivity < 3.0F ? 0 : s.sensitivity < 5.0F ? 1 : 2);
    s.reverbQuality = e.reverb.getQualityInt();
    savePreferences();
    layoutScale.enabled = true;
  }

  // Note editor (PianoRollEditor): the tracks screen's NOTES mode on the selected track; its
  // refresh flags, the LCD text it writes
  // (statusText is lcdText), and the flags it sets around a reschedule (reschedule stops no
  // sounding voices here, so there is nothing for keepPlayback/keepVoices to keep)
  public PianoRollEditor noteEditor;
  public final StringBuilder statusText = lcdText;
  public boolean undoDirty, layoutChanged, uiRefreshNeeded, scheduleSuspended, keepPlayback, keepVoices;
  // The number of notes the last undo step entered
  public int undoLabel;

  public void setUndoLabel(int count) {
    undoLabel = count;
  }

  // Saves the song to the autosave file
  public void autosave() {
    modified = true;
    ProjectFileIO.save(song, new java.io.File(context.getFilesDir(), "autosave.xms"));
  }

  // TrackEditMenu: after a bar is inserted or removed while playing, the sounding notes are
  // released (the caller then looks for the next notes from the playhead); a paste while playing
  // stops the playhead first
  public void stopTrackSounds() {
    endNotes(Long.MAX_VALUE);
  }

  public void stopPlayheadUpdate() {
    stop();
  }

  // Popups: while a mixdown renders the song, the frames don't move its playhead
  private volatile boolean mixingDown;

  // Popups: the undo chooser's Redo brings back the state undone last
  public void redo() {
    if (redoStates.isEmpty()) return;
    undoStates.add(ProjectFileIO.toText(song));
    undoActions.add(redoActions.remove(redoActions.size() - 1));
    ProjectFileIO.fromText(song, redoStates.remove(redoStates.size() - 1));
    restored();
  }

  // TracksView: the tracks screen; its names of the file helpers, the mixer, the undo flags
  // (undoSaved: an undo state was saved since the last touch went down) and the track, scrub and
  // recording calls
  public TracksView tracksView;
  public final FileUtil files = new FileUtil();
  public final Mixer mixer = new Mixer();
  public boolean quickUndo, undoSaved;
  // Set around an undo save of the BARS move: the save runs, quietly (no message)
  public volatile boolean saving, quiet;
  private boolean audioHeld;

  // The engine's mix of the tracks: the buses a track can send to (master, preview, track bus),
  // and the track gains after a mute or solo
  public final class Mixer {
    public int busCount = 3;

    // A muted track, or one left out by a solo, sounds at gain 0; the others at their volume
    public void update() {
      for (Track track : song.tracks) {
        final boolean audible = !track.muted && (song.soloCount == 0 || track.solo);
        Jni.Xound.getInstance().player.changeTrackGain(track.serial, Constants.kSourceIdAll, audible ? track.volume : 0);
      }
      mixerChanged = true;
    }
  }

  // While held, playback does not advance, so a change of several steps is heard whole
  public void holdAudio(boolean hold) {
    audioHeld = hold;
    lastFrameTime = System.nanoTime();
  }

  // The position was set by a scrub: playback goes on from there
  public void scrub() {
    playhead = Math.max(0, song.playTick);
    song.syncPlayTick();
  }

  // The tick on the nearest beat
  public long snapTick(long tick) {
    return Math.round(tick / (double) song.ticksPerBeat) * song.ticksPerBeat;
  }

  public void updateTracks() {
    refreshTracks();
    trackListDirty = true;
  }

  public void finishRecording() {
    stopRecording();
  }

  // A new track of the kind with the instrument; null at the track limit
  public Track addInstrumentTrack(int type, com.talvotor.musicstudio3.Xound.ClipTrack instrument) {
    final Track track = song.createTrack();
    if (track == null) return null;
    track.mode = type;
    track.setSource(instrument);
    modified = true;
    Events.trackAdded.fire();
    return track;
  }

  // A new audio track playing the file (none: an empty audio track); null at the track limit
  public Track addAudioTrack(File file) {
    final Track track = song.createTrack();
    if (track == null) return null;
    track.mode = TrackType.AUDIO;
    if (file != null) {
      final com.talvotor.musicstudio3.Xound.Sound sound = Jni.createSound();
      if (sound.setAudioFile(file.getAbsolutePath())) {
        track.sound = sound;
        track.name = FileExtensions.baseName(file);
        song.updateAudioNoteLengths();
      } else {
        Jni.deleteSound(sound);
      }
    }
    modified = true;
    Events.trackAdded.fire();
    return track;
  }

  // Audio recording (the wave editor's RECORD popup): the engine's recorder takes the microphone
  // into a WAV in the audio folder, named as the popup names it, and the wave editor edits that
  // file; with monitoring the song plays along from where it stands
  private long recordFromSample;

  private void startAudioRecording() {
    final String name = recordingName.isEmpty() ? "Recording" : recordingName;
    final File file = FileBrowser.uniquePath(new File(fileBrowser.audioDir, name + ".wav"));
    if (!Jni.Xound.getInstance().recorder.start(file)) return;
    listener.recordingFinished = false;
    listener.load(file);
    listener.recorded = true;
    if (popup != null) popup.recordStartMillis = com.talvotor.musicstudio3.graphics.Clock.now();
    if (recordingMonitored && !playing) play();
    recordFromSample = song.samplePosition();
  }

  // The recorder closes the file and the editor takes it; Done's trimOffset is where the song
  // stood less the count-in bars, so with count-in and monitoring the song's run past trimOffset
  // (the count-in) is cut from the recording's start
  private void stopAudioRecording() {
    final File file = Jni.Xound.getInstance().recorder.stop();
    if (file == null) return;
    final com.talvotor.musicstudio3.Xound.Sound sound = Jni.createSound();
    if (!sound.setAudioFile(file.getPath())) {
      Jni.deleteSound(sound);
      return;
    }
    final long frames = sound.getBufferLength();
    final long keep = listener.trimOffset - recordFromSample;
    if (listener.recordingFinished && recordingMonitored && settingsChanged.countInBars > 0 && keep > 0 && keep < frames
        && sound.applyEdit(Constants.SoundEditAction.Trim, 0, frames - keep, frames - 1)) {
      sound.writeWav(file);
    }
    listener.setSound(sound);
  }

  // Tracks screen: after a track is deleted the selection stays on a track and the
  // keyboard's first row keeps one to play, as a new project binds it; with two rows the second
  // row keeps one too (the first track row 1 doesn't play), or one row is left of a single track
  public void rebindFirstRow() {
    if (song.tracks.isEmpty()) song.createTrack();
    song.selectedTrack = Math.min(song.selectedTrack, song.tracks.size() - 1);
    boolean bound = false;
    for (Track track : song.tracks) bound |= track.lastIndex == 1;
    if (!bound) song.getSelectedTrack().setLastIndex(1);
    if (keyboard.rowCount == 2 && song.getTrack(2) == null) {
      if (song.tracks.size() < 2) keyboard.setRowCount(1, false);
      else for (Track track : song.tracks) if (track.lastIndex != 1) { track.setLastIndex(2); break; }
    }
  }
}
