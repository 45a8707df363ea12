package com.talvotor.musicstudio3;

import android.media.MediaPlayer;

/** Starts the shop preview once the player is prepared. */
final class MediaPlayerPreparedHandler implements MediaPlayer.OnPreparedListener {
	MediaPlayerPreparedHandler(MusicStudioActivityHelper owner) {
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
	}
}
