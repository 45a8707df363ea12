package com.talvotor.musicstudio3;

/**
 * Posted by the track edit menu when a track row is touched; once a hold could have lasted, it
 * offers the copy/paste bubble (showCopyMenu checks the hold itself).
 */
final class NewTrackDialogTask implements Runnable {
	final TrackEditMenu menu;

	NewTrackDialogTask(TrackEditMenu menu) {
		this.menu = menu;
	}

	@Override
	public void run() {
		menu.showCopyMenu();
	}
}
