/*
 * Runnable that opens dialog 2 for one item without lookup data, using the activity's instance
 * methods. The timeout and request are stopped before any field is written. updateTrackInfoDialog
 * runs only after all six fields are set, so the refresh sees a complete set.
 */
package com.mivorio.dev614087.app981877;

final class Audio540883TrackInfoFallback
  implements Runnable
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883TrackInfoFallback(Audio540883 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  /**
   * Shows dialog 2 with only the item's title and description, clearing artist, album, year
   * and stream details so nothing from a previous item remains.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoTimeout();
    this.outer.cancelTrackInfoRequest();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
