package com.talvotor.musicstudio3;

/**
 * Metronome settings: octave picks the pair of click keys (their volume is Settings.volume).
 */
public final class Metronome {
	public int octave = 0;
}
