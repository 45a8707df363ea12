package com.talvotor.musicstudio3;

/** The keys were laid out again: the screen is drawn again. */
final class KeyboardLayoutListener implements Runnable {
	final KeyboardScreen screen;

	KeyboardLayoutListener(KeyboardScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.layoutPending = false;
		screen.root.enabled = true;
	}
}
