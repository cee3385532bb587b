/*
 * A plain holder whose three text fields a lookup fills and a listener reads.
 */
package com.mivorio.dev614087.app981877;

/**
 * A track info lookup result, as the screens' TrackInfoListener helpers show it.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
