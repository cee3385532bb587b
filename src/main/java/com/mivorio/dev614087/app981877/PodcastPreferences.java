/*
 * Reads the stored player type back by its enum name, falling back to STREAM.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences, kept in the app's default shared preferences.
 */
public class PodcastPreferences {

	static final String KEY_PLAYER_TYPE = "player_type";

	/**
	 * The player type chosen, or STREAM when none is stored or the stored one is no longer known.
	 */
	public static PlayerType getPlayerType(Context context) {
		// A null default marks the key as absent, so an absent key is told apart from a stored
		// name.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		try {
			return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
