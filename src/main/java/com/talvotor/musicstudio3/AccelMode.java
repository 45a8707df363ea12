package com.talvotor.musicstudio3;

/**
 * Which axis drives a control: none, the accelerometer's x and/or y axis, or the touch's y
 * position on the key (KeyY, the keyboard's velocity axis).
 */
public enum AccelMode {
	None, AccelX, AccelY, AccelXY, KeyY
}
