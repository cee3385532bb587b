package com.mivorio.dev614087.app981877;

final class Audio545719$17 implements TrackInfoListener {
	final Audio545719 outer;
	final AudioItem item;

	Audio545719$17(final Audio545719 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		Audio545719.access$5300(this.outer);
		this.outer.trackTitle = this.item.title;
		if (aTrackInfo != null) {
			this.outer.trackArtist = aTrackInfo.artist;
			this.outer.trackAlbum = aTrackInfo.album;
			this.outer.trackGenre = aTrackInfo.genre;
		} else {
			// Blank values replace missing info, so no field keeps the previous track's data.
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		// Title and link always come from the item, with or without track info.
		this.outer.trackLink = this.item.link;
		Audio545719.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio545719.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
