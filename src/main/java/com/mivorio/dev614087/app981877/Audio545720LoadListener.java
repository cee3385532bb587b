package com.mivorio.dev614087.app981877;

final class Audio545720LoadListener implements FetchHtmlTask.TrackCallback
{
	final Audio545720 owner;
	final AudioItem item;
	
	Audio545720LoadListener(Audio545720 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(StreamMetadata info)
	{
		this.owner.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String url, int errCode)
	{
		// Only error codes -3 and -1 record the url. Any other code leaves lastFailedUrl
		// unchanged.
		if (errCode == -3 || errCode == -1)
			this.owner.lastFailedUrl = url;
	}
}
