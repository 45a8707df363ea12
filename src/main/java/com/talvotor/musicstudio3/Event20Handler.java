package com.talvotor.musicstudio3;

/** The wave editor's selection changed: markers, labels and button states follow. */
final class Event20Handler implements Runnable {
	final WaveformRulerLayout layout;

	Event20Handler(WaveformRulerLayout layout) {
		this.layout = layout;
	}

	public void run() {
		layout.updateMarkers();
	}
}
