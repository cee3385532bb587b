/*
 * Opens dialog 2 for one item without any lookup data on the Audio540885 screen. Dialog 3 goes,
 * and the pending timeout and request are both stopped before the fields change.
 * updateTrackInfoDialog then refreshes from the new values, and showingTrackInfo is set before
 * showDialog(2).
 */
package com.mivorio.dev614087.app981877;

final class Audio540885TrackInfoFallback
  implements Runnable
{
  final Audio540885 activity;
  final AudioItem item;

  Audio540885TrackInfoFallback(Audio540885 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Every track info field except title and description is blanked, so nothing from a previous
    // track remains in dialog 2.
    this.activity.removeDialog(3);
    Audio540885.cancelTrackInfoTimeout(this.activity);
    Audio540885.cancelTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio540885.updateTrackInfoDialog(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
