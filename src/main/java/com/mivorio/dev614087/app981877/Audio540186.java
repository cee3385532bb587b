/*
 * Each override hands the inherited Audio540881 list screen either one of this screen's constants
 * or a single static call on Audio540186_PlaylistManager. The parent's list and track-info logic
 * therefore runs unchanged against this screen's title, track arrays, row layout, playlist and
 * cache files and manager. Nothing is stored on this subclass itself. The manager's status,
 * playlist and busy state are always read or written through the manager class.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;

/**
 * Activity to show a list of audio tracks: Audio540881's screen with its own playlist, files and
 * Audio540186_PlaylistManager. Its track-info helpers (Audio540186TrackResolveCallback,
 * Audio540186TrackInfoCallback, Audio540186TrackInfoFallback and Audio540186TrackInfoErrorToast)
 * call the static track-info members and fields it takes from Audio540881.
 */
public class Audio540186 extends Audio540881 {

	@Override
	protected int getTitleId() {
		return R.string.Audio540186_activity_title;
	}

	@Override
	protected int[] getTrackArrayIds() {
		// The four ids come in the order files, titles, descriptions, types, which is the same
		// order every sibling screen returns.
		return new int[] {R.array.Audio540186_track_files, R.array.Audio540186_track_titles,
				R.array.Audio540186_track_descriptions, R.array.Audio540186_track_types};
	}

	@Override
	protected int getRowLayoutId() {
		return R.layout.audio_list_row_audio540186;
	}

	@Override
	protected String getPlaylistFileName() {
		return "Audio540186_playlist.json";
	}

	@Override
	protected String getPlaylistPath() {
		// The path Audio540186/playlist_0 differs from every sibling screen's path, so no two
		// screens name the same playlist.
		return "Audio540186/playlist_0";
	}

	@Override
	protected String getCacheFileName() {
		return "Audio540186_cache.dat";
	}

	@Override
	protected Class<?> getManagerClass() {
		return Audio540186_PlaylistManager.class;
	}

	/**
	 * The prefix is taken from the manager rather than written here, so it always matches what the
	 * manager itself reports.
	 */
	@Override
	protected String getManagerPrefix() {
		return Audio540186_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Intent createManagerLoadIntent(String filename) {
		return Audio540186_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio540186_PlaylistManager.getStoredStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// The playlist getter and setter are static manager calls with no activity argument, while
		// the status and busy checks pass this activity.
		return Audio540186_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio540186_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean isManagerLoadingOrExpanding() {
		return Audio540186_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSavingOrExpanding() {
		return Audio540186_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio540186_PlaylistManager.isExpanding(this);
	}
}
