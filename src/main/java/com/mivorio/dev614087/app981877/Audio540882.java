/*
 * Binds the inherited Audio540885 list screen to this screen's title, track arrays, row layout,
 * playlist and cache file names, and to Audio540882_PlaylistManager. Each override returns a
 * constant or makes one static manager call. It adds sendPlayIntent, which
 * Audio540882TrackResolveCallback calls once a stream resolves. Instead of showing track info,
 * that method finds the item's row in the adapter and replays a tap on it through onItemClick.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;

/**
 * Activity to show a list of audio tracks: Audio540885's screen with its own playlist, files and
 * Audio540882_PlaylistManager.
 */
public class Audio540882 extends Audio540885 {

	@Override
	protected int getTitleId() {
		return R.string.Audio540882_activity_title;
	}

	@Override
	protected int[] getTrackArrayIds() {
		return new int[] {R.array.Audio540882_track_files, R.array.Audio540882_track_titles,
				R.array.Audio540882_track_descriptions, R.array.Audio540882_track_types};
	}

	@Override
	protected int getRowLayoutId() {
		return R.layout.audio_list_row_audio540882;
	}

	@Override
	protected String getPlaylistFileName() {
		return "Audio540882_playlist.json";
	}

	@Override
	protected String getPlaylistPath() {
		// The path Audio540882/playlist_2 differs from every sibling screen's path.
		return "Audio540882/playlist_2";
	}

	@Override
	protected String getCacheFileName() {
		return "Audio540882_cache.dat";
	}

	@Override
	protected Class<?> getManagerClass() {
		return Audio540882_PlaylistManager.class;
	}

	@Override
	protected String getManagerPrefix() {
		return Audio540882_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Intent createManagerLoadIntent(String filename) {
		return Audio540882_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio540882_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio540882_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio540882_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean isManagerLoadingOrExpanding() {
		return Audio540882_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSavingOrExpanding() {
		return Audio540882_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio540882_PlaylistManager.isExpanding(this);
	}

	/**
	 * Plays the item whose stream was resolved: its row is looked up in the list, and the player
	 * gets the play intent a tap on that row sends. The stream's status does not change what
	 * plays; an item the list no longer holds plays nothing.
	 */
	void sendPlayIntent(AudioItem item, StreamMetadata track) {
		// The adapter is read from the list view at call time, so the search runs over whatever
		// rows the list holds now.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// With no adapter there are no rows to search, so the call returns and nothing plays.
		if (adapter == null) {
			return;
		}
		// The search is linear and matches by isSameItem, and the first matching index wins. For
		// example, if the items at rows 2 and 5 both match, onItemClick(2) runs and the loop
		// stops.
		for (int index = 0; index < adapter.getItemCount(); index++) {
			if (item.isSameItem(adapter.getItem(index))) {
				onItemClick(index);
				return;
			}
		}
	}
}
