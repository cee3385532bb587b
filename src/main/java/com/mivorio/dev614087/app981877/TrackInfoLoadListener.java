package com.mivorio.dev614087.app981877;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio540884 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio540884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null info gives empty strings rather than nulls. The fields are filled before
     * updateTrackInfoFields and the dialog take them, and dialog 3 is removed before dialog 2 is
     * shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio545720.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio545720.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio545720.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
