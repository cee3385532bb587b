/*
 * Replaces dialog 3 with dialog 2 on owner, showing track info built from item alone: title and
 * description come from item, and artist, album, year and shoutcast are blanked before
 * updateTrackInfoFields and the dialog read them.
 */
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
        Audio545720.clearTrackInfoState(owner);
        Audio545720.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio545720.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
