/*
 * Pairs a MediaPlayer with what its track allows. A live stream cannot seek, and no other
 * capability is reported for any track.
 */
package com.mivorio.dev614087.app981877;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays one track with, and what that track lets it do.
 */
class AudioPlayer {

	final MediaPlayer mediaPlayer;
	private final boolean liveStream;

	AudioPlayer(MediaPlayer mediaPlayer, AudioItem item) {
		this.mediaPlayer = mediaPlayer;
		this.liveStream = item.type != null && item.type.isLiveStream();
	}

	boolean supports(Settings.Capability capability) {
		switch (capability) {
			case SEEK_TO:
				return !liveStream;
			default:
				return false;
		}
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}
}
