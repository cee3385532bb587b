/*
 * Carries one item through a FetchHtmlTask and back to the Audio540881 screen. A failure reaches
 * the user from nowhere in this class. Only the two listed error codes change state, by
 * overwriting lastFailedUrl so it holds the most recent such URL. Other codes are dropped.
 */
package com.mivorio.dev614087.app981877;

/**
 * Passes the stream metadata for one item to the activity's showTrackInfo.
 */
final class Audio540881TrackResolveCallback implements FetchHtmlTask.TrackCallback
{
    
    final Audio540881 activity;
    
    Audio540881TrackResolveCallback(Audio540881 context, AudioItem audioItem)
    {
        activity = context;
        item = audioItem;
    }

    @Override
    public final void onResolved(StreamMetadata streammetadata)
    {
        Audio540881.showTrackInfo(activity, item, streammetadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        if(errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE || errorCode == FetchHtmlTask.ERROR_FETCH_FAILED)
            activity.lastFailedUrl = url;
    }

    final AudioItem item;
}
