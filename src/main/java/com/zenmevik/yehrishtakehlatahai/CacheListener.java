package com.zenmevik.yehrishtakehlatahai;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * The activity's listener for the cache service: it redraws the track list on the main thread
 * whenever the cache state of a URL changes.
 */
public class CacheListener implements AudioCacheApi.StatusListener {
    private final RecyclerView recyclerView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CacheListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onStatusChanged(String filename, CacheItem.CacheState state) {
        // Status changes may arrive on any thread, but the adapter must only be touched on the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is read when the post runs, as it may be unset by then. The filename
                // and state are ignored and the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
