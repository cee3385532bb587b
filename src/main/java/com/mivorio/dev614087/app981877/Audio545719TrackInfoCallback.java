/*
 * Completes one item's track-info lookup on an Audio545719 screen through the instance methods it
 * inherits from Audio540883. It refreshes the dialog from the activity's trackInfo fields and then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614087.app981877;

final class Audio545719TrackInfoCallback implements TrackInfoListener {
	final Audio545719 outer;
	final AudioItem item;

	Audio545719TrackInfoCallback(final Audio545719 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoTimeout();
		this.outer.trackInfoTitle = this.item.title;
		if (aTrackInfo != null) {
			this.outer.trackInfoArtist = aTrackInfo.artist;
			this.outer.trackInfoAlbum = aTrackInfo.album;
			this.outer.trackInfoYear = aTrackInfo.year;
		} else {
			// Blank values replace missing info, so no field keeps the previous track's data.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		// Title and description always come from the item, with or without track info.
		this.outer.trackInfoDescription = this.item.description;
		// The refresh runs after all six fields are written, so it sees only this item's values.
		this.outer.updateTrackInfoDialog();
		this.outer.showingTrackInfo = true;
		// The request is cancelled once the answer is applied and showingTrackInfo is set.
		this.outer.cancelTrackInfoRequest();
		this.outer.showDialog(2);
	}
}
