/*
 * Opens dialog 2 for one item without lookup data on an Audio545719 screen. The timeout and
 * request are both stopped before any field changes. showingTrackInfo is set only after
 * updateTrackInfoDialog has refreshed from the new values.
 */
package com.mivorio.dev614087.app981877;

final class Audio545719TrackInfoFallback implements Runnable {
	final Audio545719 outer;
	final AudioItem item;

	Audio545719TrackInfoFallback(final Audio545719 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.cancelTrackInfoTimeout();
		this.outer.cancelTrackInfoRequest();
		// Same fallback as missing track info: metadata blank, title and description from the item.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoDialog();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
