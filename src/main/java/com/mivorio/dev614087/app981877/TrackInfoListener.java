/*
 * A single-method callback through which a lookup hands over its TrackInfo.
 */
package com.mivorio.dev614087.app981877;

/**
 * Receives a track info lookup result; null when the lookup found nothing.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
