package com.mivorio.dev614087.app981877;

final class TrackResolveListener implements FetchHtmlTask.TrackCallback {
    final Audio540884 owner;
    final AudioItem item;

    TrackResolveListener(Audio540884 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamMetadata track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 record the message on owner. Every other code is ignored.
        if ((error == -3)
        || (error == -1)) {
            owner.lastFailedUrl = message;
        }
    }
}
