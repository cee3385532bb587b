/*
 * Routes a FetchHtmlTask outcome for the held item back to an Audio545719 screen. On success, the
 * StreamMetadata goes with the item to the inherited showTrackInfo. The switch in onError has no
 * default branch, so any error code other than the two listed leaves lastFailedUrl as it was.
 */
package com.mivorio.dev614087.app981877;

final class Audio545719TrackResolveCallback implements FetchHtmlTask.TrackCallback {
	final Audio545719 outer;
	final AudioItem item;

	Audio545719TrackResolveCallback(final Audio545719 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only an empty page or a failed fetch records the failed stream URL.
		switch (errorCode) {
		case FetchHtmlTask.ERROR_EMPTY_PAGE:
		case FetchHtmlTask.ERROR_FETCH_FAILED:
			this.outer.lastFailedUrl = streamUrl;		
			break;
		}
	}
}
