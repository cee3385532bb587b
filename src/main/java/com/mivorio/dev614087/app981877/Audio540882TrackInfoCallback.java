/*
 * Listener for one item's track-info lookup on the Audio540882 screen. It reaches the timeout,
 * request and dialog helpers statically through the Audio540885 class. It writes every trackInfo
 * field on the activity before those helpers read them.
 */
package com.mivorio.dev614087.app981877;

final class Audio540882TrackInfoCallback implements TrackInfoListener {
	final Audio540882 activity;
	final AudioItem item;
	Audio540882TrackInfoCallback(Audio540882 activity, AudioItem item) {
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
		// with empty artist, album and year.
		activity.removeDialog(3);
		Audio540885.cancelTrackInfoTimeout(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The title and description always come from the item, and the shoutcast field is always
		// cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The refresh runs only after all six fields are written, so it never mixes this item's
		// values with an earlier item's.
		Audio540885.updateTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		// The request is cancelled once its answer has been applied, so none is left pending when
		// dialog 2 opens.
		Audio540885.cancelTrackInfoRequest(activity);
		activity.showDialog(2);
	}
}
