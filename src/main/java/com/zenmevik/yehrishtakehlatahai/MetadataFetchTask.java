package com.zenmevik.yehrishtakehlatahai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Gets the statistics of a live stream from its Shoutcast server's /7.html page, found at the
 * scheme, host and port of the stream URL.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    MetadataFetchTask(TrackInfoInterface callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            // Only protocol, host and port are kept. getPort() gives -1 when the URL has none, and
            // URL then uses the default port.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // Shoutcast servers answer /7.html with the statistics line only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                // ISO-8859-1 maps each byte to one char, so decoding never fails whatever the
                // page's encoding.
                return parse(out.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * Reads the page's body: current listeners, status, peak listeners, max listeners, unique
     * listeners, bitrate and the song title, which may itself hold commas. A body with fewer
     * fields or a field that is not a number gives TrackMetadata.empty().
     */
    static TrackMetadata parse(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.ROOT);
        // The tags are searched in a lowercased copy so "<BODY>" also matches. Lowercasing Latin-1
        // text keeps its length, so the indices fit the original.
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // 6 is the length of "<body>". Without a closing tag the body runs to the end.
            body = html.substring(start + 6, end >= 0 ? end : html.length());
        }
        // With limit 7 the last field, the title, keeps its own commas: "5,1,10,100,4,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata trackMetadata = new TrackMetadata();
            trackMetadata.currentListeners = Integer.parseInt(fields[0].trim());
            trackMetadata.online = Integer.parseInt(fields[1].trim());
            trackMetadata.peakListeners = Integer.parseInt(fields[2].trim());
            trackMetadata.maxListeners = Integer.parseInt(fields[3].trim());
            trackMetadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            trackMetadata.bitrate = Integer.parseInt(fields[5].trim());
            trackMetadata.songTitle = fields[6].trim();
            return trackMetadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
