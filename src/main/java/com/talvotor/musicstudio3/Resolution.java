package com.talvotor.musicstudio3;

/** The screen sizes the layout knows; AppModel.resolution is the nearest one to the surface. */
public enum Resolution {
	s480x320, s800x480, s1280x752, s1920x1080
}
