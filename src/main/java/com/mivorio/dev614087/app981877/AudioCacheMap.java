/*
 * Keeps, per track URI, a CacheItem holding the cached file's name, size, complete flag and
 * CacheState, and persists the index in a versioned binary layout. The setters create an entry on
 * first use. State changes go through changeStatus, which notifies the status listener outside the
 * lock. getItem hands out item.copy() or CacheItem.empty() rather than the stored item. mergeFrom
 * folds a newer map in and deletes files it supersedes. save writes through a temporary file, and
 * the static load rebuilds a map with no listeners. Paths are always rebuilt from the static
 * cacheDirectory plus the stored file name.
 */
package com.mivorio.dev614087.app981877;

import android.webkit.URLUtil;

import com.mivorio.dev614087.app981877.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index of one cache file: a CacheItem per key (a track's URI). Every method is
 * synchronized, because screens set entries from background tasks while the service's receivers
 * set them on the main thread. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    /**
     * Told of each superseded cache file that mergeFrom tried to delete, with the key, the full
     * path and whether File.delete succeeded.
     */
    public interface EntryListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Shared empty instance; AudioCacheService.onCreate replaces it with a real map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by save and checked first by load; any other value makes load throw
     * IOException, so a change to the record layout needs a new value here.
     */
    private static final int FORMAT_VERSION = 1;

    /** Directory of the cached files, set by AudioCacheService.onCreate. */
    static String cacheDirectory = "";

    private final Map<String, CacheItem> items;
    EntryListener entryListener;
    StatusListener statusListener;

    public AudioCacheMap(int initialSize, EntryListener entryListener) {
        items = new HashMap<>(initialSize);
        this.entryListener = entryListener;
    }

    /**
     * Get-or-create without its own locking; every caller already holds this map's lock. A new
     * entry starts as a default CacheItem.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) { return items.containsKey(key); }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // NONE for an unknown key, so a status lookup never creates an entry.
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Creates the entry for an unknown key. The status listener hears of a new entry or a changed
     * state.
     */
    public void setStatus(String key, CacheState status) {
        changeStatus(key, null, status);
    }

    /**
     * Creates the entry for an unknown key but tells no listener, unlike setSizeAndStatus.
     */
    public synchronized void setSize(String key, int size) { item(key).size = size; }

    public void setSizeAndStatus(String key, int size, CacheState status) {
        changeStatus(key, size, status);
    }

    /**
     * Decides under the lock, then notifies outside it, so a listener can call back into this map
     * without deadlock. A new key always counts as changed; an existing DOWNLOADED entry set to
     * DOWNLOADED again notifies nothing.
     */
    private void changeStatus(String key, Integer size, CacheState status) {
        boolean changed;
        synchronized (this) {
            changed = !items.containsKey(key);
            CacheItem item = item(key);
            // A null size leaves the stored size alone; setStatus passes null.
            if (size != null) item.size = size;
            changed |= item.state != status;
            item.state = status;
        }
        // Read into a local once, so the null check and the call see the same listener even if the
        // field is changed meanwhile.
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setFinished(String key, boolean finished) { item(key).complete = finished; }

    /**
     * Only the complete flag counts. An entry with a file name that is not complete is not
     * available, and AudioService streams such a track instead.
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.complete;
    }

    public String getCacheDirectory() { return cacheDirectory; }

    /**
     * The full path for a key's file in the cache directory, unique per key.
     */
    public String createFilePath(String key) {
        // Prefixes the hex hash of the whole key to the name URLUtil guesses from it, so two
        // addresses that both end in track.mp3 get different file names through their prefixes.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Entries keep the file name only; the path is rebuilt in the cache directory.
     */
    public synchronized void setFilePath(String key, String path) { item(key).fileName = new File(path).getName(); }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * "" for an unknown key or an entry without a file.
     */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // An empty name means no file, so the bare cache directory is never returned as a track
        // path.
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    /**
     * Merges the entries of other, the newer map, into this one. Other's state always wins. Where
     * other's entry has a file, its file, flag and size replace this map's, and a different file
     * this map had for the key is deleted and reported to the entry listener; otherwise this map
     * keeps its file, flag and size.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies other's entries under other's lock first, and only then takes this lock. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> newer = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                newer.put(entry.getKey(), entry.getValue().copy());
        }
        Map<String, String> replaced = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.get(entry.getKey());
                // An entry of other without a file only updates the state of an existing entry. A
                // key new to this map is added whole, even without a file.
                if (old != null && item.fileName.length() == 0) {
                    old.state = item.state;
                } else {
                    // The old file is queued for deletion only when its name differs from the
                    // incoming one; the same name is the same file, which must stay.
                    if (old != null && old.fileName.length() > 0 && !old.fileName.equals(item.fileName))
                        replaced.put(entry.getKey(), new File(getCacheDirectory(), old.fileName).getPath());
                    // Replaces the whole entry, so file name, state, complete flag and size all
                    // come from other.
                    items.put(entry.getKey(), item);
                }
            }
        }
        // Deletes outside the lock so file I/O and the listener never run while holding it. A path
        // whose file is already gone is skipped and not reported.
        for (Map.Entry<String, String> entry : replaced.entrySet()) {
            File file = new File(entry.getValue());
            if (file.exists()) {
                boolean success = file.delete();
                EntryListener listener = entryListener;
                if (listener != null) listener.onDeleted(entry.getKey(), entry.getValue(), success);
            }
        }
    }

    /**
     * Writes the index through a temporary file, so a failed write keeps the previous index.
     */
    void save(File file) throws IOException {
        // The temporary file sits beside the target, so renameTo moves it within one directory and
        // replaces the index in a single step.
        File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            // The records are written under the lock, so the count written always matches the
            // number of entries that follow it.
            synchronized (this) {
                out.writeInt(FORMAT_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.complete);
                    out.writeInt(item.size);
                }
            }
        } finally {
            out.close();
        }
        // On failure the temporary file is removed and the previous index is left as it was.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache format in " + file);
            int count = in.readInt();
            // Sized at least to the default, so a small index still has room to grow. Listeners
            // stay null for the caller to set.
            AudioCacheMap map = new AudioCacheMap(Math.max(count, AudioCacheService.getDefaultCacheSize()), null);
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown state name, which the
                // catch below turns into IOException. A truncated file throws EOFException, which
                // is itself an IOException.
                item.state = CacheState.valueOf(in.readUTF());
                item.complete = in.readBoolean();
                item.size = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache state in " + file, e);
        } finally {
            in.close();
        }
    }
}
