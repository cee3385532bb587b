package com.mivorio.dev614087.app981877;

/**
 * Passes the stream metadata for one item to the activity's showTrackInfo.
 */
final class Audio540186$16 implements FetchHtmlTask.TrackCallback
{
    
    final Audio540186 activity;
    
    Audio540186$16(Audio540186 context, AudioItem audioItem)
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
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is dropped.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final AudioItem item;
}
