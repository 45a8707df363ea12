package com.talvotor.musicstudio3;

/** The keyboard screen's two modes: piano keys for instrument tracks, the wave editor for audio tracks. */
public final class KeyboardMode {
	public static final int KEYS = 1, WAVEFORM = 2;

	private KeyboardMode() { /* constants only */ }
}
