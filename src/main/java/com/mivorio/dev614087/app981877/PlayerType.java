package com.mivorio.dev614087.app981877;

/**
 * How the player gets a network track.
 */
public enum PlayerType {
	/** The track is played from the network as it arrives. */
	STREAM
}
