/*
 * Three callbacks through which a metadata task reports one outcome for a track: the metadata it
 * read, a text used as the description, or a failure.
 */
package com.mivorio.dev614087.app981877;

/**
 * Receives what a tag task (FetchStreamInfoTask, FetchShoutcastTask) read from a track. Called on
 * the main thread; a cancelled task calls nothing.
 */
interface AbsFetchMetadataTaskCallback {
	void onMetadataFetched(AudioMetadata metadata);

	/** Fetched text that stands for the track's description. */
	void onDescriptionFetched(String text);

	/** The track could not be read. */
	void onFetchFailed();
}
