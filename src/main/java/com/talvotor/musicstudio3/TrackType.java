package com.talvotor.musicstudio3;

/**
 * Kinds of track held in Track.mode. An instrument track plays notes through an instrument
 * (TrackMode.START); an audio track plays its sound file from each note (TrackMode.END). DRUM and
 * SAMPLE tracks are audio tracks; EMPTY, BEAT and PATTERN name kinds no track is created with.
 */
public final class TrackType {
	public static final int EMPTY = 0;
	public static final int INSTRUMENT = 1;
	public static final int AUDIO = 2;
	public static final int BEAT = 3;
	public static final int PATTERN = 4;
	public static final int DRUM = AUDIO;
	public static final int SAMPLE = AUDIO;

	private TrackType() {
	}
}
