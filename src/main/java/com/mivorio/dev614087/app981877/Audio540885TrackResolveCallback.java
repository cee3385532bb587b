/*
 * Returns one FetchHtmlTask result to the Audio540885 screen for the item this callback was
 * created with. Success goes to the instance showTrackInfo. Of the error codes, only
 * ERROR_EMPTY_PAGE and ERROR_FETCH_FAILED change state, by overwriting lastBadUrl so it holds the
 * latest such URL.
 */
package com.mivorio.dev614087.app981877;

final class Audio540885TrackResolveCallback
  implements FetchHtmlTask.TrackCallback
{
  final Audio540885 activity;
  final AudioItem item;

  Audio540885TrackResolveCallback(Audio540885 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResolved(StreamMetadata track)
  {
    // Forwards the resolved track together with the item it was requested for.
    this.activity.showTrackInfo(this.item, track);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // remember the URL that failed with an empty page or a failed fetch
    if ((errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE) || (errorCode == FetchHtmlTask.ERROR_FETCH_FAILED)) {
      this.activity.lastBadUrl = url;
    }
  }
}
