/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast left empty, after removing dialog 3.
 */
package com.mivorio.dev614087.app981877;

final class Audio545720TrackInfoRunnable implements Runnable
{
	final Audio545720 owner;
	final AudioItem item;
	
	Audio545720TrackInfoRunnable(Audio545720 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio545720.clearTrackInfoState(this.owner);
		// Unlike the TrackInfoListener path, this refreshes the view before the fields are set and
		// before showingTrackInfo becomes true.
		Audio545720.refreshTrackInfoView(this.owner);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Audio545720.updateTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
