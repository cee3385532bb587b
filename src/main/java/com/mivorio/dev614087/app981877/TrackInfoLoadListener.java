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
     * prepareTrackDialog reads them, and dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio540884.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.duration = item.duration;
        Audio540884.prepareTrackDialog(owner);
        owner.infoLoaded = true;
        Audio540884.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
