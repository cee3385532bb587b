package com.mivorio.dev614087.app981877;

final class Audio540883$17
  implements TrackInfoListener
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883$17(Audio540883 paramAudio540883, AudioItem paramAudioItem)
  {
    this.outer = paramAudio540883;
    this.item = paramAudioItem;
  }
  
  /**
   * Swaps dialog 3 for dialog 2. A null TrackInfo clears artist, album and genre so values from an
   * earlier item are not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audio540883.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoSource = this.item.source;
    Audio540883.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    Audio540883.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
