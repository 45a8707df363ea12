package com.talvotor.musicstudio3;

/**
 * The wave editor's sound changed (loaded, edited, cleared): the overview spans the new length,
 * the view shows all of it, and the ruler is drawn again.
 */
final class Event19Handler implements Runnable {
	final WaveformRulerLayout layout;

	Event19Handler(WaveformRulerLayout layout) {
		this.layout = layout;
	}

	public void run() {
		layout.loadSound();
	}
}
