/*
 * Answer handler for one item's track-info lookup on an Audio540883 screen. It calls the
 * activity's instance methods cancelTrackInfoTimeout, updateTrackInfoDialog and
 * cancelTrackInfoRequest rather than static helpers. The item is fixed at construction, so the
 * title and description shown always belong to the item it was built with.
 */
package com.mivorio.dev614087.app981877;

final class Audio540883TrackInfoCallback
  implements TrackInfoListener
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883TrackInfoCallback(Audio540883 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  /**
   * Swaps dialog 3 for dialog 2. A null TrackInfo clears artist, album and year so values from an
   * earlier item are not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoTimeout();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The refresh reads the fields just written, so all six must be set before this call.
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    // The request is cancelled only after the answer is applied, leaving nothing pending when
    // dialog 2 opens.
    this.outer.cancelTrackInfoRequest();
    this.outer.showDialog(2);
  }
}
