/*
 * Reports a FetchHtmlTask outcome for one item back to the activity. An error is never shown to
 * the user from here. Only ERROR_EMPTY_PAGE or ERROR_FETCH_FAILED leave a trace, by overwriting
 * lastFailedUrl with the failing URL. That field therefore holds the most recent such failure, and
 * any other code leaves it unchanged.
 */
package com.mivorio.dev614087.app981877;

/**
 * Passes the stream metadata for one item to the activity's showTrackInfo.
 */
final class Audio540186TrackResolveCallback implements FetchHtmlTask.TrackCallback
{
    
    final Audio540186 activity;
    
    Audio540186TrackResolveCallback(Audio540186 context, AudioItem audioItem)
    {
        activity = context;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamMetadata streammetadata)
    {
        Audio540186.showTrackInfo(activity, item, streammetadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE || errorCode == FetchHtmlTask.ERROR_FETCH_FAILED)
            activity.lastFailedUrl = url;
    }

    final AudioItem item;
}
