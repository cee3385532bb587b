package com.mivorio.dev614087.app981877;

final class TrackResolveListener implements FetchHtmlTask.TrackCallback {
    final Audio540884 owner;
    final AudioItem item;

    TrackResolveListener(Audio540884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two error codes record the url on owner. Every other code is ignored.
        if ((error == FetchHtmlTask.ERROR_EMPTY_PAGE)
        || (error == FetchHtmlTask.ERROR_FETCH_FAILED)) {
            owner.lastFailedUrl = url;
        }
    }
}
