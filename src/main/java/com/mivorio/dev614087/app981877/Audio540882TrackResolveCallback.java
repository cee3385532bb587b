/*
 * Ties a FetchHtmlTask result to one item on the Audio540882 screen. A resolved stream goes to
 * sendPlayIntent, which plays that item's row instead of showing track info. Failures are recorded
 * in lastBadUrl.
 */
package com.mivorio.dev614087.app981877;

final class Audio540882TrackResolveCallback implements FetchHtmlTask.TrackCallback {
	final Audio540882 activity;
	final AudioItem item;
	Audio540882TrackResolveCallback(Audio540882 activity, AudioItem item) {
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void onResolved(StreamMetadata track) {
		activity.sendPlayIntent(item, track);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only an empty page or a failed fetch keeps its URL in lastBadUrl; other errors are
		// ignored.
		if (errorCode == FetchHtmlTask.ERROR_EMPTY_PAGE || errorCode == FetchHtmlTask.ERROR_FETCH_FAILED) {
			activity.lastBadUrl = url;			
		}
	}
}
