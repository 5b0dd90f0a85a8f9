package com.zenmevik.yehrishtakehlatahai;

/**
 * One entry of an AudioCacheMap: the cache state of a URL, whether its file is downloaded, the
 * name of its file in the cache directory and the playback progress stored for it.
 */
public class CacheItem {
    /**
     * States of a cached URL, from the download (QUEUED to ERROR, READY when nothing is cached)
     * to the playback of its track (PLAYING to STOPPED).
     */
    public enum CacheState {
        /**
         * NONE is the state every new item starts in.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Current state */
    CacheState state = CacheState.NONE;
    /** True while the file is downloaded: the item keeps its file whatever its state */
    boolean locked;
    /** Name of the file in the cache directory, empty when there is none */
    String file = "";
    /** Playback progress */
    int progress;

    /**
     * Returns a new item with no state and no file
     */
    static CacheItem empty() {
        // Returns a fresh instance on each call, so items never share state and callers may change
        // the returned item.
        return new CacheItem();
    }
}
