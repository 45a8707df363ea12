package com.talvotor.musicstudio3;

/** The setup screen's pages, in page order (page i lies at x = i * width). */
public enum SetupTab {
	General, Keyboard, Pitch, Metronome
}
