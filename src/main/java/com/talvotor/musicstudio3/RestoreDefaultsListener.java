package com.talvotor.musicstudio3;

import com.talvotor.musicstudio3.Xound.Jni;

/**
 * Carries out the setup screen's "Restore defaults?" once confirmed (Events.CONFIRMED): the
 * settings, the keyboard options and layout, the polyphony, the effects (as each effect tab's
 * Default button resets it, and back on the main bus) and the tracks' mix (volume, pan, mute, solo,
 * fx) go back to their defaults, then the preferences are saved.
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
		k.fullKeyTouch = defaults.fullKeyTouch;
		k.setGerman(defaults.german);
		k.transpose = defaults.transpose;
		k.setRowCount(defaults.rowCount, true);
		Jni.Xound.getInstance().player.setPolyphony(app.polyphonyLevels[app.polyphonyLevels.length - 1]);
		app.checkAxisAssignments();
		resetEffects(app.effects);
		resetMix(app.song);
		app.savePreferences();
		app.dirtyViews[ViewIds.SETUP - 1] = true;
	}

	// What EffectsPanel's Default button does on each tab, plus the move back from the fx bus
	private void resetEffects(InstrumentManager fx) {
		for (Jni.Effect effect : new Jni.Effect[] {fx.clipper, fx.reverb, fx.delay, fx.equalizer, fx.distortion, fx.filter}) {
			Jni.resetEffect(effect);
			fx.relocateEffectToBus(effect);
			fx.syncEffect(effect);
		}
		fx.reverb.setQuality(Jni.Reverb.qualityValues[app.settings.reverbQuality]);
		fx.reverb.setEnabled(true);
		fx.delay.setTime(8);
		app.effectsChanged = true;
	}

	// The mix a new Track starts with; a track on the track bus (3, its fx button disabled) stays
	private void resetMix(Song song) {
		for (Track track : song.tracks) {
			track.volume = 0.80f;
			track.setPan(0.0f);
			track.muted = false;
			track.solo = false;
			if (track.transpose != 3) track.transpose = 0;
		}
		song.soloCount = 0;
		app.resetMixer();
		app.dirtyViews[ViewIds.TRACKS - 1] = true;
		app.modified = true;
	}
}
