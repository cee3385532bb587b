/*
 * Holds one parsed snapshot of a stream's status page. parseHtml builds it from the page text, and
 * empty returns the one shared EMPTY instance.
 */
package com.mivorio.dev614087.app981877;

/**
 * The status of a live stream as its status page gives it: the song playing, whether the stream
 * is online, its listener counts and its bitrate.
 */
class StreamMetadata {
	/** Stands for no metadata; screens compare against it by reference. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline, any other value when it is online. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page, whose body is the one line
	 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
	 * (the song title may hold commas itself). Returns null when the page holds no such line.
	 */
	static StreamMetadata parseHtml(String html) {
		// Tags are stripped and the text is split into at most seven pieces, so commas after the
		// sixth stay in the title: 3,1,5,100,2,128,A, B gives the title A, B.
		String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven pieces, e.g. a page holding only a title, means there is no status
		// line.
		if (values.length < 7)
			return null;
		try {
			return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
