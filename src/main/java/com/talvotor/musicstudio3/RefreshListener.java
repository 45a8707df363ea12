package com.talvotor.musicstudio3;

/** A refresh was asked for: the keyboard screen refreshes its buttons, LCD and mode. */
final class RefreshListener implements Runnable {
	final KeyboardScreen screen;

	RefreshListener(KeyboardScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.refreshPending = true;
		screen.host.lcdDirty = true;
		screen.host.dirtyViews[ViewIds.KEYBOARD - 1] = true;
	}
}
