package com.talvotor.musicstudio3;

/** Where key velocity comes from: nothing, the accelerometer axes, or the touch height in a key. */
public enum AccelMode {
	None, AccelX, AccelY, AccelXY, KeyY
}
