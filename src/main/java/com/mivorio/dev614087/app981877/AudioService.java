package com.mivorio.dev614087.app981877;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service. The PlaylistManagers tell it, from their worker threads, about each
 * playlist they load fresh and each playlist they expand.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	/** The last playlist a manager loaded fresh from its file. */
	static volatile Playlist loadedPlaylist;
	/** The last playlist a manager expanded, as it was before expansion. */
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
