/*
 * Runs each request on the IntentService worker thread, one at a time. It checks the item and
 * builds the media store columns, then writes the track's bytes into a new media store entry and
 * points the system default at that entry. copy picks the source and getDirectory picks the
 * folder. Any IOException or SecurityException ends in sendError's broadcast instead of
 * RINGTONE_SET.
 */
package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track, a bundled
 * asset or a file on the network, into the shared folder of that sound type through the media
 * store and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev614087.app981877.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no intent there is nothing to set, and nothing is broadcast.
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone, and getDirectory also sends any unknown type to the
		// ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// A live stream has no end to copy, so only items with an address and a non-stream type go
		// on.
		if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()) {
			sendError(broadcastManager, getString(R.string.ringtone_error_not_a_file));
			return;
		}
		try {
			String directory = getDirectory(type);
			// The file keeps the last part of the item's address, e.g. three.wav for
			// .../three.wav, both as its name and as the fallback title.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// At most one of the three sound flags is true, the one matching type, and the entry
			// is never marked as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the media store makes the file in the shared folder and gives
				// out a stream to fill it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert has already made the entry, so the bytes go into the stream it opens; a
				// null uri skips the copy and fails below.
				if (uri != null)
					copy(item, folder, getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				File file = new File(dir, name);
				copy(item, folder, new FileOutputStream(file));
				// On this path the file is written before the entry is inserted, and the entry
				// points at the file's path.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (uri == null)
				throw new IOException("Not added to the media store: " + name);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			sendError(broadcastManager, getString(R.string.ringtone_error_not_set, e.getMessage()));
			return;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
	}

	/**
	 * Maps a RingtoneManager type to the public folder for that sound, with ringtones as the
	 * default.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies a bundled track from under the playlist's folder, or the top of the assets when it
	 * has none, a downloaded track from its file in the cache, and any other from its address.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		// The cache may be null, in which case only the assets and the network are tried.
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SCREENS_FILE);
		try {
			InputStream in;
			// An asset is looked up under folder when one is given: folder A with uri one.wav
			// opens A/one.wav.
			if (item.isAsset())
				in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
			else if (cache != null && cache.isAvailable(item.uri))
				in = new FileInputStream(cache.getFilePath(item.uri));
			else
				in = new URL(item.uri).openStream();
			try {
				byte[] buffer = new byte[8192];
				// Copies in chunks of up to 8192 bytes until read signals the end with -1.
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			} finally {
				in.close();
			}
		} finally {
			// out is always closed here, even when opening the source fails, so callers hand over
			// a fresh stream and never close it themselves.
			out.close();
		}
	}

	private static void sendError(LocalBroadcastManager broadcastManager, String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}
}
