package com.zenmevik.yehrishtakehlatahai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote MP3: from its file when the audio cache holds it, else from the
 * server. The tags found are copied into the item, and the callback gets TrackMetadata.empty(),
 * as a file has no stream statistics.
 */
public class CacheLoadTask extends TrackInfoTask<String> {
    CacheLoadTask(TrackInfoInterface callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            File file = AudioCacheService.getSharedFile(url);
            if (file != null) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    // The tags are read over the whole file, from offset 0 to its length.
                    return TrackMetadata.readTags(in.getChannel(), 0, in.length());
                }
            }
            return readFromServer(url);
        } catch (IOException e) {
            // Any read failure gives empty tags instead of an error.
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        tags.copyTo(this.item);
        // The callback gets no statistics; the tags reach it only through the item.
        super.onPostExecute(TrackMetadata.empty());
    }

    /**
     * Reads the ID3v2 tag from the start of the response; without one, asks for the last 128
     * bytes with a Range request and reads an ID3v1 tag from them.
     */
    private static TrackMetadata readFromServer(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        TrackMetadata tags;
        try (InputStream in = connection.getInputStream()) {
            // A null result means the response does not start with an ID3v2 tag.
            tags = TrackMetadata.readId3v2(in);
        } finally {
            connection.disconnect();
        }
        if (tags != null) {
            return tags;
        }
        // This is a new connection, since the first one was disconnected and is not reused.
        connection = (HttpURLConnection) new URL(url).openConnection();
        // A suffix range asks for the last 128 bytes, the size and place of an ID3v1 tag.
        connection.setRequestProperty("Range", "bytes=-128");
        try (InputStream in = connection.getInputStream()) {
            // A server that ignores Range answers 200 with the whole file, whose first bytes are
            // not the tag, so only 206 is read.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                return TrackMetadata.readId3v1(TrackMetadata.readFully(in, 128));
            }
        } finally {
            connection.disconnect();
        }
        return TrackMetadata.empty();
    }
}
