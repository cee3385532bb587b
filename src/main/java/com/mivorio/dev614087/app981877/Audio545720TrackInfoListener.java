/*
 * Receives a TrackInfo result, fills the owner's track-info fields from it and from the AudioItem,
 * and replaces dialog 3 with dialog 2. A null info still shows the dialog, with empty artist,
 * album and year.
 */
package com.mivorio.dev614087.app981877;

final class Audio545720TrackInfoListener implements TrackInfoListener
{
	final Audio545720 owner;
	final AudioItem item;
	
	Audio545720TrackInfoListener(Audio545720 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);
		Audio545720.clearTrackInfoState(this.owner);
		this.owner.trackInfoTitle = item.title;
		if (info != null) 
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} 
		else 
		{ // info == null
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio545720.updateTrackInfoFields(this.owner);
		// The flag is set before refreshTrackInfoView, so the refresh sees that track info is
		// being shown.
		this.owner.showingTrackInfo = true;
		Audio545720.refreshTrackInfoView(this.owner);
		this.owner.showDialog(2);
	}
}
