/*
 * Runs as an AsyncTask. doInBackground fetches /7.html from the stream's host, parses it, and
 * records the URL and an error code in fields. onPostExecute then reads those fields on the main
 * thread to choose between the callback's two methods. Fetch failures and unparsable pages share
 * ERROR_FETCH_FAILED; only a blank page gets ERROR_EMPTY_PAGE.
 */
package com.mivorio.dev614087.app981877;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream (execute with the stream URL) and reads it into
 * StreamMetadata. A stream whose page fails is reported with the stream URL and an error code, so
 * the screen can remember the URL and not fetch it again.
 */
class FetchHtmlTask extends MetadataTask<String, StreamMetadata> {
	/** The status page could not be fetched, or does not hold the status line. */
	static final int ERROR_FETCH_FAILED = -1;
	/** The status page came back empty. */
	static final int ERROR_EMPTY_PAGE = -3;

	/** Receives the status of a stream, or its URL and an error code. Called on the main thread. */
	interface TrackCallback {
		void onResolved(StreamMetadata metadata);

		void onError(String url, int errorCode);
	}

	private final TrackCallback callback;
	/**
	 * url and errorCode are written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after it on the main thread.
	 */
	private String url;
	private int errorCode;

	FetchHtmlTask(TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = fetchStatusPage(url);
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = ERROR_FETCH_FAILED;
			return null;
		}
		// A page of only whitespace counts as empty, not as unparsable.
		if (page.trim().length() == 0) {
			errorCode = ERROR_EMPTY_PAGE;
			return null;
		}
		StreamMetadata metadata = StreamMetadata.parseHtml(page);
		if (metadata == null)
			errorCode = ERROR_FETCH_FAILED;
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null)
			callback.onResolved(metadata);
		else
			callback.onError(url, errorCode);
	}

	/**
	 * The status page is /7.html on the stream's host and port. For example, stream
	 * "http://host:8000/;stream.mp3" has its page at "http://host:8000/7.html".
	 */
	private static String fetchStatusPage(String streamUrl) throws IOException {
		// Resolving the absolute path against the stream URL keeps its scheme, host and port and
		// replaces its path and query.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// Without a browser's user agent the server answers with the audio stream instead.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; )
				body.write(buffer, 0, count);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
