/*
 * Sends a FetchHtmlTask success for the held item, together with its StreamMetadata, to the
 * activity's instance showTrackInfo. After failures, lastFailedUrl holds the most recent URL that
 * failed with one of the two recorded codes. Nothing is shown to the user from this class.
 */
package com.mivorio.dev614087.app981877;

/**
 * Callback that holds one item for resolving its track.
 */
final class Audio540883TrackResolveCallback
  implements FetchHtmlTask.TrackCallback
{
  final Audio540883 outer;
  final AudioItem item;
  
  Audio540883TrackResolveCallback(Audio540883 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(StreamMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only an empty page or a failed fetch updates lastFailedUrl; any other code is ignored.
    if ((errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE) || (errorCode == FetchHtmlTask.ERROR_FETCH_FAILED)) {
      this.outer.lastFailedUrl = url;
    }
  }
}
