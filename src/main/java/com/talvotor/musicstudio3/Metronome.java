package com.talvotor.musicstudio3;

/**
 * Metronome settings: octave picks the pair of click keys, gainLevel their volume.
 */
public final class Metronome {
	public int octave = 0;
	public float gainLevel = 0.8f;
}
