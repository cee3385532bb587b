/*
 * Opens the track-info dialog for one item on the Audio540882 screen without lookup data. It ends
 * in the same state as Audio540882TrackInfoCallback given a null result. The timeout and request
 * are stopped, artist, album, year and shoutcast are empty, and showingTrackInfo is true.
 */
package com.mivorio.dev614087.app981877;

final class Audio540882TrackInfoFallback implements Runnable {
	final Audio540882 activity;
	final AudioItem item;
	Audio540882TrackInfoFallback(Audio540882 activity, AudioItem item) {
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Dialog 2 is shown with only the item's title and description. Here
		// cancelTrackInfoRequest runs before the fields are set.
		activity.removeDialog(3);
		Audio540885.cancelTrackInfoTimeout(activity);
		Audio540885.cancelTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio540885.updateTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
