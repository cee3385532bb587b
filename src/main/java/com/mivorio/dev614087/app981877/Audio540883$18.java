package com.mivorio.dev614087.app981877;

final class Audio540883$18
  implements Runnable
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883$18(Audio540883 paramAudio540883, AudioItem paramAudioItem)
  {
    this.outer = paramAudio540883;
    this.item = paramAudioItem;
  }
  
  /**
   * Shows dialog 2 with only the item's title and source, clearing artist, album, genre and
   * comment so nothing from a previous item remains.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio540883.access$5300(this.outer);
    Audio540883.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoSource = this.item.source;
    Audio540883.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
