/*
 * Holds one cache entry as plain public fields that callers read and write directly. copy returns
 * a separate item with the same four values, so changing the copy leaves the original alone.
 */
package com.mivorio.dev614087.app981877;

/**
 * One entry of an AudioCacheMap: the state of a cached track, the name of its file in the cache
 * directory, whether that file is complete, and its saved size (screens keep a playback position
 * there).
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** File name inside the cache directory, "" while the entry has no file. */
    public String fileName = "";
    /** True once the file is fully downloaded and playable. */
    public boolean complete;
    public int size;

    /**
     * A fresh entry has state NONE, the "" file name, complete false and size 0.
     */
    public static CacheItem empty() { return new CacheItem(); }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.complete = complete;
        item.size = size;
        return item;
    }
}
