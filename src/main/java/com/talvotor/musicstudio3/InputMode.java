package com.talvotor.musicstudio3;

/**
 * Snap modes of a track (Track.snapMode).
 */
public final class InputMode {
	public static final int DEFAULT = 0;

	private InputMode() {
	}
}
