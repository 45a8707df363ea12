/*
 * Holds every user setting as a public field with its default, and moves the values between three
 * places. save writes the fields into a preferences editor. load reads them back, keeping the
 * current value for any missing key. reset copies a freshly built instance over this one.
 * applyPreset is the only setter with a side effect: it asks the bound activity for the preset's
 * orientation. pitchBendValue and modified are written by neither save nor load; reset does set
 * them back.
 */
package com.talvotor.musicstudio3;

import android.content.SharedPreferences;

import com.talvotor.musicstudio3.graphics.Point;

/**
 * The app's settings (AppModel.settingsChanged, alias settings). AppModel.savePreferences() writes
 * them to the preferences under their field names and AppModel reads them back at start.
 */
public final class Settings {
	// Animations: skipped when !animationsEnabled || playing && !animateWhilePlaying
	public boolean animationsEnabled = true;
	/**
	 * Only looked at while playing; with animationsEnabled false it has no effect.
	 */
	public boolean animateWhilePlaying = true;
	public boolean smoothPlayhead = true;

	// Metronome: while playing, while recording; volume; count-in
	public boolean metronome = false;
	/**
	 * Metronome while recording, separate from metronome, which covers plain playback.
	 */
	public boolean recordMetronome = true;
	public float volume = 1.0f;
	/**
	 * 0 means no count-in; SetupScreenRefresh unchecks the count-in box and disables countInOnly
	 * when this is 0.
	 */
	public int countInBars = 1;
	public boolean countInOnly = false;

	// Recording: overwrite (else overdub), keep attack/release times, auto-quantization (0 = off)
	public boolean overwrite = false;
	public boolean attack = false;
	/**
	 * Quantization step, 0 = off; SetupScreenRefresh shows 0 as OFF and any other value as its
	 * number.
	 */
	public int quant = 0;

	// Accelerometer: mode, semitones (accelX), sensitivity (accelY), options; effects' use
	public boolean accelEnabled = false;
	/**
	 * Stored in preferences by constant name, so renaming a constant breaks reading back older
	 * saved values.
	 */
	public AccelMode accelMode = AccelMode.AccelY;
	public float accelX = 2;
	public float accelY = 2;
	public boolean invertAxis = false;
	public boolean adaptive = true;
	public boolean accelConfigured = false;
	public float sensitivity = 3.6f;

	// Pitch bend of the played notes (value / 24 of the range in semitones)
	public int pitchBendValue = 0;
	public boolean pitchBendEnabled = false;
	public int pitchBendRange = 2;

	// Effects: filter snap back to the saved point (x = frequency, y = resonance), reverb quality
	public boolean snapBack = false;
	/**
	 * Final, so reset and load change its coordinates in place rather than replacing the Point.
	 */
	public final Point savedFilter = new Point();
	public int reverbQuality = 1;

	// Keyboard: two rows locked together; the keyboard layout changed since it was saved
	public boolean rowsLocked = false;
	public boolean modified = false;

	// Screen orientation
	public Presets preset = Presets.Normal;

	/**
	 * Plain assignment with no range check; callers pass 0 for off.
	 */
	public void setQuant(int quant) {
		this.quant = quant;
	}

	// The activity whose orientation the presets set (AppModel's)
	XMSActivity activity;

	/**
	 * The preset is stored even when no activity is bound; the orientation is then only requested
	 * by a later call.
	 */
	public void applyPreset(final Presets preset) {
		this.preset = preset;
		// Read once into a local so the lambda uses the activity bound at call time, even if the
		// field changes before the UI-thread task runs.
		final XMSActivity activity = this.activity;
		if (activity != null) {
			XMSActivity.runOnUi(() -> activity.setRequestedOrientation(preset.orientation));
		}
	}

	// Every field back to its default
	public void reset() {
		// A new Settings carries the field defaults. The activity binding is not part of copy, so
		// it survives a reset. The orientation is not requested again here.
		copy(new Settings(), this);
	}

	/**
	 * Keys match the field names, except the filter point, which is split into savedFilterX and
	 * savedFilterY. Nothing is committed here; the caller owns the editor.
	 */
	void save(SharedPreferences.Editor editor) {
		editor.putBoolean("animationsEnabled", animationsEnabled);
		editor.putBoolean("animateWhilePlaying", animateWhilePlaying);
		editor.putBoolean("smoothPlayhead", smoothPlayhead);
		editor.putBoolean("metronome", metronome);
		editor.putBoolean("recordMetronome", recordMetronome);
		editor.putFloat("volume", volume);
		editor.putInt("countInBars", countInBars);
		editor.putBoolean("countInOnly", countInOnly);
		editor.putBoolean("overwrite", overwrite);
		editor.putBoolean("attack", attack);
		editor.putInt("quant", quant);
		editor.putBoolean("accelEnabled", accelEnabled);
		editor.putString("accelMode", accelMode.name());
		editor.putFloat("accelX", accelX);
		editor.putFloat("accelY", accelY);
		editor.putBoolean("invertAxis", invertAxis);
		editor.putBoolean("adaptive", adaptive);
		editor.putBoolean("accelConfigured", accelConfigured);
		editor.putFloat("sensitivity", sensitivity);
		editor.putBoolean("pitchBendEnabled", pitchBendEnabled);
		editor.putInt("pitchBendRange", pitchBendRange);
		editor.putBoolean("snapBack", snapBack);
		editor.putFloat("savedFilterX", savedFilter.x);
		editor.putFloat("savedFilterY", savedFilter.y);
		editor.putInt("reverbQuality", reverbQuality);
		editor.putBoolean("rowsLocked", rowsLocked);
		editor.putString("preset", preset.name());
	}

	void load(SharedPreferences p) {
		// Each read passes the field's current value as its default. On a fresh instance, a key
		// never saved yields the declared default, and a partial store only overrides the keys it
		// has.
		animationsEnabled = p.getBoolean("animationsEnabled", animationsEnabled);
		animateWhilePlaying = p.getBoolean("animateWhilePlaying", animateWhilePlaying);
		smoothPlayhead = p.getBoolean("smoothPlayhead", smoothPlayhead);
		metronome = p.getBoolean("metronome", metronome);
		recordMetronome = p.getBoolean("recordMetronome", recordMetronome);
		volume = p.getFloat("volume", volume);
		countInBars = p.getInt("countInBars", countInBars);
		countInOnly = p.getBoolean("countInOnly", countInOnly);
		overwrite = p.getBoolean("overwrite", overwrite);
		attack = p.getBoolean("attack", attack);
		quant = p.getInt("quant", quant);
		accelEnabled = p.getBoolean("accelEnabled", accelEnabled);
		// valueOf throws IllegalArgumentException if the stored name matches no AccelMode
		// constant.
		accelMode = AccelMode.valueOf(p.getString("accelMode", accelMode.name()));
		accelX = p.getFloat("accelX", accelX);
		accelY = p.getFloat("accelY", accelY);
		invertAxis = p.getBoolean("invertAxis", invertAxis);
		adaptive = p.getBoolean("adaptive", adaptive);
		accelConfigured = p.getBoolean("accelConfigured", accelConfigured);
		sensitivity = p.getFloat("sensitivity", sensitivity);
		pitchBendEnabled = p.getBoolean("pitchBendEnabled", pitchBendEnabled);
		pitchBendRange = p.getInt("pitchBendRange", pitchBendRange);
		snapBack = p.getBoolean("snapBack", snapBack);
		// Both coordinates are read before setXY, so a missing X keeps the old x while a stored Y
		// is still applied.
		savedFilter.setXY(p.getFloat("savedFilterX", savedFilter.x), p.getFloat("savedFilterY", savedFilter.y));
		reverbQuality = p.getInt("reverbQuality", reverbQuality);
		rowsLocked = p.getBoolean("rowsLocked", rowsLocked);
		// Same rule as accelMode: an unknown stored name throws, and a missing key keeps the
		// current preset.
		preset = Presets.valueOf(p.getString("preset", preset.name()));
	}

	/**
	 * Unlike save and load, this also covers pitchBendValue and modified, so reset clears them
	 * too.
	 */
	private static void copy(Settings from, Settings to) {
		to.animationsEnabled = from.animationsEnabled;
		to.animateWhilePlaying = from.animateWhilePlaying;
		to.smoothPlayhead = from.smoothPlayhead;
		to.metronome = from.metronome;
		to.recordMetronome = from.recordMetronome;
		to.volume = from.volume;
		to.countInBars = from.countInBars;
		to.countInOnly = from.countInOnly;
		to.overwrite = from.overwrite;
		to.attack = from.attack;
		to.quant = from.quant;
		to.accelEnabled = from.accelEnabled;
		to.accelMode = from.accelMode;
		to.accelX = from.accelX;
		to.accelY = from.accelY;
		to.invertAxis = from.invertAxis;
		to.adaptive = from.adaptive;
		to.accelConfigured = from.accelConfigured;
		to.sensitivity = from.sensitivity;
		to.pitchBendValue = from.pitchBendValue;
		to.pitchBendEnabled = from.pitchBendEnabled;
		to.pitchBendRange = from.pitchBendRange;
		to.snapBack = from.snapBack;
		// Copies into the existing final Point, so this instance never shares a Point with from.
		to.savedFilter.copyFrom(from.savedFilter);
		to.reverbQuality = from.reverbQuality;
		to.rowsLocked = from.rowsLocked;
		to.modified = from.modified;
		to.preset = from.preset;
	}
}
