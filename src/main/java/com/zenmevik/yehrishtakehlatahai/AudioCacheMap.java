package com.zenmevik.yehrishtakehlatahai;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Cache state table keyed by URL: the state of each URL, whether its file is downloaded, its file
 * and its playback progress. Files live in the "audio_cache" folder of the app's external files folder;
 * the table is stored as JSON in a cache file (see AudioCacheLoader and AudioCacheSaver). The
 * methods are synchronized because the loader, saver and sync task use a map off the main thread.
 */
public class AudioCacheMap {
    /**
     * Reports the outcome of deletes done by the map itself
     */
    public interface MapListener {
        /**
         * The path is the full path of the file the delete was for.
         */
        void onDeleteResult(String filename, String path, boolean deleted);
    }

    /** A map with no entries, used as a placeholder */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once per setState and called without the lock held.
     */
    AudioCacheApi.StatusListener statusListener;
    MapListener mapListener;
    /**
     * Guarded by this map's lock; every access goes through a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * A null key is never tracked.
     */
    synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns the entry for the key, created with no state when missing
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Sets the state and tells the status listener, outside the lock
     */
    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener runs outside the lock, so a listener that calls back into this map or waits
        // on another thread cannot block other users of the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        // The "locked" field is the downloaded flag that hasFile() reads.
        entry(key).locked = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * True when the key's file is downloaded
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.locked;
    }

    /**
     * Returns the full path of a key's file, or of a file name stored in an entry; "" when there
     * is neither
     */
    synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A key with no entry is treated as a file name. A URL key with no entry contains "/" and
        // so gives "". For example, "a.mp3" gives the cache directory plus "/a.mp3".
        String file = item != null ? item.file : key;
        return file == null || file.isEmpty() || file.contains("/") ? "" : new File(getDirectory(), file).getPath();
    }

    /**
     * Records the file of a key; the map keeps its name in the cache directory
     */
    synchronized void setPath(String key, String path) {
        // Only the last path segment is kept. For example, ".../audio_cache/9f1c" is stored as
        // "9f1c", and getPath() rebuilds it under the current directory.
        entry(key).file = new File(path).getName();
    }

    /**
     * Returns a new, unused path in the cache directory for a download of the key
     */
    String getTempPath(String key) {
        // A random UUID name, so concurrent downloads practically never share a temp file.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    String getDirectory() {
        // Needs ConnectivityCheck.context to be set before any path is asked for.
        return new File(ConnectivityCheck.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing key gives a fresh empty item; changes to it are not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same key
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock before this lock is taken, so the
        // two locks are never held together. Two maps merging into each other therefore cannot
        // deadlock.
        JSONObject entries = other.toJson();
        synchronized (this) {
            readJson(entries);
        }
    }

    synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null file is left out by put, and readJson reads the missing field back as "".
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("locked", item.locked).put("file", item.file).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    synchronized void readJson(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.optJSONObject(key);
            CacheItem item = CacheItem.empty();
            // An unknown state name throws IllegalArgumentException, and the entries read before
            // it stay in the map.
            item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
            item.locked = value.optBoolean("locked");
            item.file = value.optString("file");
            item.progress = value.optInt("progress");
            // Replaces an entry with the same key; keys absent from the JSON keep their entries.
            items.put(key, item);
        }
    }
}
