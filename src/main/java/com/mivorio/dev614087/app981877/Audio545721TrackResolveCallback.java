/*
 * Connects a FetchHtmlTask track request to the Audio545721 screen: resolved metadata is passed
 * with the item to showTrackInfo, and errors only record the failing URL.
 */
package com.mivorio.dev614087.app981877;

final class Audio545721TrackResolveCallback implements FetchHtmlTask.TrackCallback {

    final Audio545721 audio;
    final AudioItem item;
    
    Audio545721TrackResolveCallback(Audio545721 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(final StreamMetadata metadata) {
        // The item saved at construction pairs the metadata with the track that was requested.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two codes record the URL. Other error codes are ignored.
        if (errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE || errorCode == FetchHtmlTask.ERROR_FETCH_FAILED) {
            audio.lastFailedUrl = url;
        }
    }
}
