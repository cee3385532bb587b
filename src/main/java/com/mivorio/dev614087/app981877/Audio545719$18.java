package com.mivorio.dev614087.app981877;

final class Audio545719$18 implements Runnable {
	final Audio545719 outer;
	final AudioItem item;

	Audio545719$18(final Audio545719 audio, final AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio545719.access$5300(this.outer);
		Audio545719.access$5500(this.outer);
		// Same fallback as missing track info: metadata blank, title and link from the item.
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackLink = this.item.link;
		Audio545719.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
