/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast empty. Unlike the callback, it refreshes the view right after clearing the state,
 * before the fields are set.
 */
package com.mivorio.dev614087.app981877;

final class Audio545721TrackInfoFallback implements Runnable {

    final Audio545721 audio;
    final AudioItem item;
    
    Audio545721TrackInfoFallback(Audio545721 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio545720.clearTrackInfoState(audio);
        Audio545720.refreshTrackInfoView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545720.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
