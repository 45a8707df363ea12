package com.talvotor.musicstudio3;

/** The screen size class the layout is drawn for (AppModel.resolution). */
public enum Resolution {
	s480x320, s800x480, s1280x752, s1920x1080;

	// The size class nearest below the surface width
	public static Resolution of(int width) {
		return width >= 1920 ? s1920x1080 : width >= 1280 ? s1280x752 : width >= 800 ? s800x480 : s480x320;
	}
}
