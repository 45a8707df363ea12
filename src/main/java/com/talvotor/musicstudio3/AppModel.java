package com.talvotor.musicstudio3;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES11;
import android.view.View;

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
    takeScreenRequests();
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

  // Screens (TracksView): shows the screen with the given id and hides the others
  public void showScreen(int id) {
    appMode = id;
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
}
