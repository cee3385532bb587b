package com.mivorio.dev614087.app981877;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio540884 owner;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio540884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio540884.clearTrackInfo(owner);
        // The view is refreshed right after clearing, before the fields below are set, unlike
        // TrackInfoLoadListener.
        Audio540884.updateTrackInfoView(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.duration = item.duration;
        Audio540884.prepareTrackDialog(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
