package com.talvotor.musicstudio3;

/** A reset was asked for: the key rows go back to their start scroll and are laid out again. */
final class ResetListener implements Runnable {
	final KeyboardScreen screen;

	ResetListener(KeyboardScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.resetPending = true;
		screen.host.keyboard.zoomReset = true;
		screen.host.keyboard.layoutDirty = true;
		screen.host.keyboard.keysDirty = true;
	}
}
