/*
 * Opens the URL with a MediaMetadataRetriever on a worker thread and builds AudioMetadata from it.
 * On the main thread the result goes to onMetadataFetched, or to onFetchFailed when reading threw
 * and null came back.
 */
package com.mivorio.dev614087.app981877;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (execute with the URL).
 */
class FetchShoutcastTask extends MetadataTask<String, AudioMetadata> {
	private final AbsFetchMetadataTaskCallback callback;

	FetchShoutcastTask(AbsFetchMetadataTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new AudioMetadata(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the URL cannot be fetched or read as audio
			e.printStackTrace();
			return null;
		} finally {
			// The retriever is released on every path; a failure to release is only logged and
			// does not change the result.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		if (metadata != null)
			callback.onMetadataFetched(metadata);
		else
			callback.onFetchFailed();
	}
}
