package com.mivorio.dev614087.app981877;

/**
 * Callback that holds one item for resolving its track.
 */
final class Audio540883TrackResolveCallback
  implements FetchHtmlTask.TrackCallback
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883TrackResolveCallback(Audio540883 paramAudio540883, AudioItem paramAudioItem)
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
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 update lastFailedUrl; any other code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.outer.lastFailedUrl = url;
    }
  }
}
