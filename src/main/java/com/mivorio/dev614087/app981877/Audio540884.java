/*
 * Each override hands the inherited Audio545720 list screen one of this screen's constants or one
 * static call on Audio540884_PlaylistManager. The parent's logic therefore runs unchanged against
 * this screen's resources, files and manager. The track array ids follow the same files, titles,
 * descriptions, types order as the sibling screens.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;

/**
 * Activity to show a list of audio tracks: Audio545720's screen with its own playlist, files and
 * Audio540884_PlaylistManager.
 */
public class Audio540884 extends Audio545720 {

  @Override protected int getTitleId() {
    return R.string.Audio540884_activity_title;
  }

  @Override protected int[] getTrackArrayIds() {
    return new int[] {R.array.Audio540884_track_files, R.array.Audio540884_track_titles,
        R.array.Audio540884_track_descriptions, R.array.Audio540884_track_types};
  }

  @Override protected int getRowLayoutId() {
    return R.layout.audio_list_row_audio540884;
  }

  @Override protected String getPlaylistFileName() {
    return "Audio540884_playlist.json";
  }

  @Override protected String getPlaylistPath() {
    // The path Audio540884/playlist_4 differs from every sibling screen's path.
    return "Audio540884/playlist_4";
  }

  @Override protected String getCacheFileName() {
    return "Audio540884_cache.dat";
  }

  @Override protected Class<?> getManagerClass() {
    return Audio540884_PlaylistManager.class;
  }

  @Override protected String getManagerPrefix() {
    // This manager exposes its prefix as getPrefix, where the sibling managers use
    // getActionPrefix.
    return Audio540884_PlaylistManager.getPrefix();
  }

  @Override protected Intent createManagerLoadIntent(String filename) {
    return Audio540884_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override protected PlaylistStatus getManagerStatus() {
    return Audio540884_PlaylistManager.readStatus(this);
  }

  @Override protected Playlist getManagerPlaylist() {
    // The playlist getter and setter are static manager calls with no activity argument, while the
    // status and busy checks take this activity.
    return Audio540884_PlaylistManager.getCurrentPlaylist();
  }

  @Override protected void setManagerPlaylist(Playlist playlist) {
    Audio540884_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override protected boolean isManagerLoadingOrExpanding() {
    return Audio540884_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override protected boolean isManagerSavingOrExpanding() {
    return Audio540884_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override protected boolean isManagerExpanding() {
    return Audio540884_PlaylistManager.isExpanding(this);
  }
}
