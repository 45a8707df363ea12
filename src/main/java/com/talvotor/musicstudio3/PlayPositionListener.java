package com.talvotor.musicstudio3;

/** The play position moved: the keyboard screen's LCD shows it at the next update. */
final class PlayPositionListener implements Runnable {
	final KeyboardScreen screen;

	PlayPositionListener(KeyboardScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.host.lcdDirty = true;
	}
}
