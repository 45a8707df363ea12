package com.talvotor.musicstudio3;

import android.content.pm.ActivityInfo;

/** Screen orientation presets, in the order of the setup screen's orientation dropdown. */
public enum Presets {
	Normal(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
	Reversed(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

	public final int orientation;

	Presets(int orientation) {
		this.orientation = orientation;
	}

	public static Presets[] all() {
		return values();
	}
}
