/*
 * Handles the result of a track info lookup for one item: it closes dialog 3, fills the
 * Audio545721 track info fields and opens dialog 2. Title and description always come from the
 * item, and a null result leaves artist, album and year empty.
 */
package com.mivorio.dev614087.app981877;

final class Audio545721TrackInfoCallback implements TrackInfoListener {
    
    final Audio545721 audio;
    final AudioItem item;
    
    Audio545721TrackInfoCallback(Audio545721 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio545720.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545720.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        // The view is refreshed only after showingTrackInfo is set, so it is redrawn in the track
        // info state before dialog 2 opens.
        Audio545720.refreshTrackInfoView(audio);
        audio.showDialog(2);
    }
}
