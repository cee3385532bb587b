/*
 * Opens dialog 2 for one item with no lookup data on the Audio540881 screen. Only the item's title
 * and description are kept, and every other field is set to an empty string. The activity ends
 * exactly as Audio540881TrackInfoCallback leaves it after a null result, with showingTrackInfo
 * true.
 */
package com.mivorio.dev614087.app981877;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are cleared.
 */
final class Audio540881TrackInfoFallback implements Runnable
{

    final Audio540881 activity;
    final AudioItem item;

    Audio540881TrackInfoFallback(Audio540881 context, AudioItem audioItem)
    {
        activity = context;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // The timeout and request are cancelled before the fields are written.
        activity.removeDialog(3);
        Audio540881.cancelTrackInfoTimeout(activity);
        Audio540881.cancelTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio540881.updateTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
