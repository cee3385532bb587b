/*
 * Follows the same flow as the URL task, but for an asset. The retriever reads only the asset's
 * byte range, from its start offset for its length, and the result or null goes to the callback on
 * the main thread.
 */
package com.mivorio.dev614087.app981877;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track (execute with its AssetFileDescriptor, which the task
 * closes).
 */
class FetchStreamInfoTask extends MetadataTask<AssetFileDescriptor, AudioMetadata> {
	private final AbsFetchMetadataTaskCallback callback;

	FetchStreamInfoTask(AbsFetchMetadataTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length matter because an asset's descriptor can cover the whole
			// package file, not just this track.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new AudioMetadata(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the file cannot be read as audio
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
