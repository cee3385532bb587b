/*
 * Reads one cache index file on the service's worker thread and reports the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. On success the map is handed to
 * AudioCacheService.registerCache before the reply goes out, so a receiver of LOADED can already
 * look it up by name.
 */
package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache index file from the app's files off the main thread. The loaded map is registered
 * with AudioCacheService.registerCache before LOADED is sent; FILE_NOT_FOUND and ERROR report the
 * other outcomes. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Extra keys shared with AudioCacheSaver. MERGE_AND_DELETE is only passed from the request to
     * the reply, and defaults to false when the request lacks it.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev614087.app981877.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app981877.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // A missing file gets its own outcome rather than ERROR, so a receiver can tell an index
        // that was never written from one that failed to load.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The reply's action is the broadcast prefix plus the result word, in the default
        // category, so receivers filter on three distinct actions.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
