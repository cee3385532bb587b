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
		// Only these two error codes record the url. Any other code leaves lastFailedUrl
		// unchanged.
		if (errCode == FetchHtmlTask.ERROR_EMPTY_PAGE || errCode == FetchHtmlTask.ERROR_FETCH_FAILED)
			this.owner.lastFailedUrl = url;
	}
}
