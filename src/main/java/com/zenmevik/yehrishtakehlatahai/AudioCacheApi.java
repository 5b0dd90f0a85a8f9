package com.zenmevik.yehrishtakehlatahai;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    /**
     * Told of every change of state of a cached URL.
     */
    interface StatusListener {
        /**
         * Receives the key the map changed, which is the URL, with its new state.
         */
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
