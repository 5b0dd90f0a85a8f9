package com.zenmevik.yehrishtakehlatahai;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ID3 tags of an MP3 packed in the app's assets. The tags found are copied into the
 * item, and the callback gets TrackMetadata.empty(), as a file has no stream statistics.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetLoadTask(TrackInfoInterface callback, AudioItem item) {
        super(callback, item);
    }

    /**
     * The asset's bytes are the part of the descriptor's file that starts at startOffset and is
     * length bytes long.
     */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. The task owns it and closes it in finally, whether
        // the read succeeds or fails.
        AssetFileDescriptor descriptor = descriptors[0];
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            // The offset and length keep reads inside the asset's slice of the shared file.
            return TrackMetadata.readTags(in.getChannel(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (IOException e) {
            // A read failure gives empty tags instead of an error.
            return TrackMetadata.empty();
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        // The tags go into the item; the callback gets no stream statistics.
        tags.copyTo(this.item);
        super.onPostExecute(TrackMetadata.empty());
    }
}
