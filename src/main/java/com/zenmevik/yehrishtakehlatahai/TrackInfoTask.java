package com.zenmevik.yehrishtakehlatahai;

import android.os.AsyncTask;

/**
 * AsyncTask that gets the metadata of one track in the background and hands it to its callback
 * together with the item it was started for. A cancelled task never calls the callback.
 * @param <Params> What the task reads the metadata from
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    /** Called with the result */
    private final TrackInfoInterface callback;
    /** Item the metadata is for, given back to the callback */
    final AudioItem item;

    /**
     * The item is kept unchanged so the callback can tell which track a late result belongs to
     */
    TrackInfoTask(TrackInfoInterface callback, AudioItem item) {
        this.callback = callback;
        this.item = item;
    }

    /**
     * Runs on the main thread unless the task was cancelled, in which case AsyncTask calls
     * onCancelled instead.
     */
    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        // AsyncTask calls this on the main thread, so the callback may update views directly
        this.callback.onTrackInfoReady(this.item, trackMetadata);
    }
}
