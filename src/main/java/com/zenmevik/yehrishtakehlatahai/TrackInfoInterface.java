package com.zenmevik.yehrishtakehlatahai;

/**
 * Callback of the track info tasks, called on the main thread when a task has finished.
 */
public interface TrackInfoInterface {
    /**
     * Called with the item the task was started for and the metadata it found
     * @param item The item handed to the task when it was created
     * @param trackMetadata The metadata found, or TrackMetadata.empty() when there is none
     */
    void onTrackInfoReady(AudioItem item, TrackMetadata trackMetadata);
}
