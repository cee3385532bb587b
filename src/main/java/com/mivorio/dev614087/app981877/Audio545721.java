/*
 * Each override hands the inherited Audio545720 list screen one of this screen's constants or one
 * static call on Audio545721_PlaylistManager, so the parent's logic runs against this screen's
 * resources, files and manager. The track arrays follow the files, titles, descriptions, types
 * order used by the sibling screens. The status and busy checks pass this activity.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;

/**
 * Activity to show a list of audio tracks: Audio545720's screen with its own playlist, files and
 * Audio545721_PlaylistManager.
 */
public class Audio545721 extends Audio545720 {

  @Override protected int getTitleId() {
    return R.string.Audio545721_activity_title;
  }

  @Override protected int[] getTrackArrayIds() {
    return new int[] {R.array.Audio545721_track_files, R.array.Audio545721_track_titles,
        R.array.Audio545721_track_descriptions, R.array.Audio545721_track_types};
  }

  @Override protected int getRowLayoutId() {
    return R.layout.audio_list_row_audio545721;
  }

  @Override protected String getPlaylistFileName() {
    return "Audio545721_playlist.json";
  }

  @Override protected String getPlaylistPath() {
    // The path Audio545721/playlist_8 differs from every sibling screen's path.
    return "Audio545721/playlist_8";
  }

  @Override protected String getCacheFileName() {
    return "Audio545721_cache.dat";
  }

  @Override protected Class<?> getManagerClass() {
    return Audio545721_PlaylistManager.class;
  }

  @Override protected String getManagerPrefix() {
    return Audio545721_PlaylistManager.getActionPrefix();
  }

  @Override protected Intent createManagerLoadIntent(String filename) {
    return Audio545721_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override protected PlaylistStatus getManagerStatus() {
    return Audio545721_PlaylistManager.readStatus(this);
  }

  @Override protected Playlist getManagerPlaylist() {
    // This manager's playlist is reached through getLoadedPlaylist and setLoadedPlaylist, static
    // calls that take no activity.
    return Audio545721_PlaylistManager.getLoadedPlaylist();
  }

  @Override protected void setManagerPlaylist(Playlist playlist) {
    Audio545721_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override protected boolean isManagerLoadingOrExpanding() {
    return Audio545721_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override protected boolean isManagerSavingOrExpanding() {
    return Audio545721_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override protected boolean isManagerExpanding() {
    return Audio545721_PlaylistManager.isExpanding(this);
  }
}
