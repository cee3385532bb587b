/*
 * Each override gives the inherited Audio540883 screen one of this screen's constants or one
 * static call on Audio545719_PlaylistManager. All list, dialog and track-info behaviour stays in
 * the parent. The track arrays come in the files, titles, descriptions, types order the sibling
 * screens use. The status and busy checks pass this activity to the manager.
 */
package com.mivorio.dev614087.app981877;

import android.content.Intent;

/**
 * The Audio545719 playlist screen: Audio540883's screen with its own title, tracks, row, files
 * and Audio545719_PlaylistManager. Its helpers (Audio545719TrackResolveCallback and the others)
 * reach the track-info members it inherits.
 */
public class Audio545719 extends Audio540883 {

    @Override
    protected int getTitleId() {
        return R.string.Audio545719_activity_title;
    }

    @Override
    protected int[] getTrackArrayIds() {
        return new int[] {R.array.Audio545719_track_files, R.array.Audio545719_track_titles,
                R.array.Audio545719_track_descriptions, R.array.Audio545719_track_types};
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio545719;
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio545719_playlist.json";
    }

    @Override
    protected String getPlaylistPath() {
        // The path Audio545719/playlist_6 differs from every sibling screen's path.
        return "Audio545719/playlist_6";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio545719_cache.dat";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio545719_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        // The prefix is taken from the manager rather than written here, so it always matches what
        // the manager reports.
        return Audio545719_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio545719_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio545719_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // This manager's playlist is reached through getSharedPlaylist and setSharedPlaylist,
        // static calls that take no activity.
        return Audio545719_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio545719_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio545719_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio545719_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio545719_PlaylistManager.isExpanding(this);
    }
}
