package com.talvotor.musicstudio3;

import android.media.MediaPlayer;

/** Releases the player when the shop preview has played to its end. */
final class MediaPlayerCompleteHandler implements MediaPlayer.OnCompletionListener {
	final MusicStudioActivityHelper owner;

	MediaPlayerCompleteHandler(MusicStudioActivityHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		owner.stopPreview();
	}
}
