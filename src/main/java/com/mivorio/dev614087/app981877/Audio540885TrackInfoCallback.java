/*
 * Handles the answer to one item's track-info lookup on the Audio540885 screen through its static
 * helpers. It stops the timeout, writes title, artist, album, year, shoutcast and description into
 * the activity's fields, and refreshes the dialog from them. It then marks showingTrackInfo and
 * cancels the request before dialog 2 opens. The item held from construction always supplies the
 * title and description.
 */
package com.mivorio.dev614087.app981877;

final class Audio540885TrackInfoCallback
  implements TrackInfoListener
{
  final Audio540885 activity;
  final AudioItem item;

  Audio540885TrackInfoCallback(Audio540885 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before dialog 2 is shown.
    Audio540885.cancelTrackInfoTimeout(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo blanks artist, album and year so values from a previous track do not
      // carry over.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is cleared on both branches, so only the item's text and the lookup's three values
    // can appear.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio540885.updateTrackInfoDialog(this.activity);
    this.activity.showingTrackInfo = true;
    // The request is cancelled once its answer has been applied, so none is left pending when the
    // dialog shows.
    Audio540885.cancelTrackInfoRequest(this.activity);
    this.activity.showDialog(2);
  }
}
