/*
 * Holds the four tags read from a track file through MediaMetadataRetriever. A missing title
 * becomes "" so screens can show it directly, while the other tags stay null.
 */
package com.mivorio.dev614087.app981877;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file: title, artist, album and year. The title is empty when the file has
 * none; artist, album and year are null when missing.
 */
class AudioMetadata {
	/** Stands for no metadata; screens compare against it by reference. */
	private static final AudioMetadata EMPTY = new AudioMetadata("", null, null, null);

	final String title;
	final String artist;
	final String album;
	final String year;

	AudioMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the file the retriever's data source is set to. */
	AudioMetadata(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		this.title = title != null ? title : "";
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	static AudioMetadata empty() {
		// Always the same instance, which is what makes reference comparison with empty() work.
		return EMPTY;
	}
}
