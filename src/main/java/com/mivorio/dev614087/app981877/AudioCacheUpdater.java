/*
 * Marks one key as downloaded in a cache index other than the current one, on a worker thread. It
 * takes the map AudioCacheService has registered under the file name, or else loads the file, or
 * else starts an empty map. It then sets the path, the complete flag and DOWNLOADED in that order
 * and saves the whole map back to the file.
 */
package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app981877.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download finished in a cache index that is not the current one, and saves that index.
 * The map registered for AUDIO_CACHE_FILENAME is updated when there is one, so a later selection
 * of that file sees the change; otherwise the file is loaded from the app's files. The reply
 * (SAVED or ERROR) carries every extra of the request, KEY, PATH and the autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev614087.app981877.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty file name, key or path, skips the work and is
        // reported as ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // A map built here is not registered anywhere, so only the saved file carries the
                // change.
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setFilePath(key, path);
                map.setFinished(key, true);
                // Status goes last, so a status listener on a registered map is told only after
                // the file name and complete flag are already in place.
                map.setStatus(key, CacheState.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver gets back KEY, PATH and anything
        // else it sent, and can match the reply to its request.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
