package com.mivorio.dev614087.app981877;

/**
 * Callback that holds one item for resolving its track.
 */
final class Audio540883$16
  implements FetchHtmlTask.TrackCallback
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883$16(Audio540883 paramAudio540883, AudioItem paramAudioItem)
  {
    this.outer = paramAudio540883;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(StreamMetadata paramResolvedTrack)
  {
    this.outer.showTrackInfo(this.item, paramResolvedTrack);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update lastBadHtml; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastBadHtml = paramString;
    }
  }
}
