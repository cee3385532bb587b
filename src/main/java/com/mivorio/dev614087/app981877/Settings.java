/*
 * Holds only the Capability enum and cannot be instantiated, because its one constructor is
 * private.
 */
package com.mivorio.dev614087.app981877;

/**
 * The player's settings. Capability names what a player can be asked to do with its track.
 */
public final class Settings {

	public enum Capability {
		/** Moving to a position in the track; a live stream has none. */
		SEEK_TO
	}

	private Settings() {
	}
}
