package com.mivorio.dev614087.app981877;

final class Audio540882$16 implements FetchHtmlTask.TrackCallback {
	final Audio540882 activity;
	final AudioItem item;
	Audio540882$16(Audio540882 activity, AudioItem item) {
		this.activity=activity;
		this.item = item;
	}
	@Override
	public final void onResolved(StreamMetadata track) {
		activity.sendPlayIntent(item, track);
	}
	@Override
	public final void onError(String html, int task_id) {
		// Only errors with task id -3 or -1 keep their URL in lastBadUrl; other errors are
		// ignored.
		if (task_id == -3 || task_id == -1) {
			activity.lastBadUrl = html;			
		}
	}
}
