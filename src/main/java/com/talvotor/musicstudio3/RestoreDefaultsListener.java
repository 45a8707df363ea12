package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Jni;

/**
 * Carries out the setup screen's "Restore defaults?" once confirmed (Events.CONFIRMED): the
 * settings, the keyboard options and layout and the polyphony go back to their defaults, then
 * the preferences are saved.
 */
final class RestoreDefaultsListener implements Runnable {
	private final AppModel app;

	RestoreDefaultsListener(AppModel app) {
		this.app = app;
	}

	@Override
	public void run() {
		app.settingsChanged.reset();
		final Keyboard defaults = new Keyboard(app);
		final Keyboard k = app.keyboard;
		k.velocity = defaults.velocity;
		k.velocitySource = defaults.velocitySource;
		k.snap = defaults.snap;
		k.touchBetween = defaults.touchBetween;
		k.setGerman(defaults.german);
		k.transpose = defaults.transpose;
		k.setRowCount(defaults.rowCount, true);
		Jni.Xound.getInstance().player.setPolyphony(app.polyphonyLevels[app.polyphonyLevels.length - 1]);
		app.checkAxisAssignments();
		app.savePreferences();
		app.dirtyViews[ViewIds.SETUP - 1] = true;
	}
}
