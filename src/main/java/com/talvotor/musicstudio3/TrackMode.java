package com.talvotor.musicstudio3;

/**
 * How a track's notes count in time: START from their start (instrument tracks), END until their
 * end (audio tracks). The same values as TrackType.
 */
public final class TrackMode {
	public static final int START = TrackType.INSTRUMENT;
	public static final int END = TrackType.AUDIO;

	private TrackMode() {
	}
}
