/*
 * Handles the answer to one item's track-info lookup. It stops the pending timeout and copies the
 * item's title and description, together with the lookup's artist, album and year, into the
 * activity's shared trackInfo fields. It then refreshes the dialog from those fields and opens
 * dialog 2. The item is fixed at construction, so the title and description shown always belong to
 * the item this listener was built for.
 */
package com.mivorio.dev614087.app981877;

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2.
 */
final class Audio540186TrackInfoCallback implements TrackInfoListener
{
    
    final Audio540186 activity;

    Audio540186TrackInfoCallback(Audio540186 context, AudioItem audioItem)
    {
        activity = context;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio540186.cancelTrackInfoTimeout(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, so a value left from another path never
        // shows here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All the fields are set before updateTrackInfoDialog is called.
        Audio540186.updateTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        // The request is cancelled only after showingTrackInfo is set, right before dialog 2
        // opens.
        Audio540186.cancelTrackInfoRequest(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
}
