package com.talvotor.musicstudio3;

/** The play position moved: the wave editor's playheads follow. */
final class Event18Handler implements Runnable {
	final WaveformRulerLayout layout;

	Event18Handler(WaveformRulerLayout layout) {
		this.layout = layout;
	}

	public void run() {
		layout.updatePlayhead();
	}
}
