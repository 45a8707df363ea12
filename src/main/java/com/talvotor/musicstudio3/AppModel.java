package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES11;
import android.view.View;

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
  public boolean menuRequested;
  public final Object stateLock = new Object();
  public int appMode = ViewIds.TRACKS;
  public SetupScreen setupScreen;
  public final float[] accel = new float[3];
  public final MotionSensor motionSensor;
  public boolean sensorsRequested;
  private float accelRest;

  // Keyboard: the keyboard model (songStore is another name of it)
  public final Keyboard keyboard = new Keyboard(this);
  public final Keyboard songStore = keyboard;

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

  // SetupScreen: the current screen; the setup screen shows while it is current
  public void showScreen(int id) {
    appMode = id;
    if (setupScreen != null) setupScreen.setActive(id == ViewIds.SETUP);
    dirtyViews[ViewIds.SETUP - 1] = true;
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
  }

  // One frame: replay the touches, then draw the layers in z-order
  public void onDrawFrame() {
    appInfo.process(this);
    GLES11.glClearColor(0, 0, 0, 1);
    GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
    if (layoutScale.dirty.get()) return;
    // SetupScreen: its widgets show the settings
    if (setupScreen != null && dirtyViews[ViewIds.SETUP - 1]) {
      dirtyViews[ViewIds.SETUP - 1] = false;
      SetupScreenRefresh.refresh(setupScreen, this);
    }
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
    }
  }
}
