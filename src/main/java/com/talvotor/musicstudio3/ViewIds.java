package com.talvotor.musicstudio3;

/**
 * The app's screens and views, 1-based: AppModel.dirtyViews is indexed by id - 1. Screen, ViewId
 * and ChangeFlag are other names of these constants.
 */
public class ViewIds {
  public static final int TRACKS = 1, KEYBOARD = 2, INSTRUMENTS = 3, EFFECTS = 4, SETUP = 5,
      PROJECTS = 6, EDITOR = 7, WAVE_EDITOR = 8, TIMELINE = 9, ALL = 10;
  public static final int MAIN = TRACKS, FILES = PROJECTS, BROWSER = PROJECTS,
      NOTE_EDITOR = EDITOR, SETTINGS = SETUP;

  ViewIds() { /* constants only */ }

  // SetupScreen: every view id
  public static int[] all() {
    return new int[] {TRACKS, KEYBOARD, INSTRUMENTS, EFFECTS, SETUP, PROJECTS, EDITOR, WAVE_EDITOR, TIMELINE};
  }
}
