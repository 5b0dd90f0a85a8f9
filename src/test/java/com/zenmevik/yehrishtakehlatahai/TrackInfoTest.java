/*
 * Opens the track info dialog from the context menu for a bundled asset, a remote MP3 and a live
 * stream, and checks its texts against tags and server replies. A local HttpServer plays the
 * remote side; its handler blocks on a latch until a test releases it, so a test can act while a
 * request is still open, as the cancel test does. info picks the menu entry, waits for the dialog,
 * joins its six texts into one "|"-separated line and closes it so the next pick builds it anew.
 * The static helpers build ID3v2 and ID3v1 tags byte by byte for TrackMetadata.readTags and the
 * remote tests.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Track info from the context menu for each kind of track, and the rules of its readers. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /** What the server answers: status and body; a Range request gets the body's tail */
    private volatile int status = 200;
    /**
     * Read on the server's thread, hence volatile; set before the latch is released.
     */
    private volatile byte[] body;
    /**
     * Holds each reply until counted down; once down it stays open, so later requests in the same
     * test are answered at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private final Host host = new Host();

    /**
     * Counting down first frees any handler thread still waiting on the latch; clearing the cache
     * registration keeps it from later tests.
     */
    @After
    public void tearDown() {
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
        AudioCacheService.register("audio_cache.dat", null);
    }

    /**
     * Binds to loopback on a free port and answers only under path; the caller appends the path
     * the app should request to the returned base URL.
     */
    private String serve(String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] out = body;
            int code = status;
            // Only the suffix form "bytes=-N" is handled: substring(7) skips "bytes=-", so a
            // 728-byte body with "bytes=-128" returns bytes 600 to 727 as 206.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                out = Arrays.copyOfRange(body, body.length - Integer.parseInt(range.substring(7)), body.length);
                code = 206;
            }
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the activity and runs its playlist manager requests, so its track list is there. */
    private Audio568680 start() {
        return host.bind().start(Audio568680.class, null);
    }

    /** Picks "Track info" and returns the dialog's texts, "-" for a hidden one; then closes it. */
    private String info(Audio568680 activity, int index) {
        // Group 6 is Track info; index is the track's position in the loaded playlist.
        host.pick(index, 6);
        // The dialog appears only once the reading task is done, so this waits on the activity's
        // flag instead of idling once.
        host.waitFor(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // A hidden view becomes "-" and each text is followed by '|', so six fields end in six
            // bars.
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it, so the next pick needs a new one
        activity.removeDialog(2);
        Host.idle();
        return texts.toString();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        assertEquals("Low Tone|Test Tones|Tones|2024|-|A two-second low tone packed with the app|",
            info(start(), 0));
    }

    @Test
    public void remoteTrackTagsComeFromTheCachedFileElseTheServer() throws Exception {
        Audio568680 activity = start();
        String url = serve("/t.mp3") + "/t.mp3";
        // Points playlist item 2 at this test's server.
        Audio568680_PlaylistManager.getLoadedPlaylist().getItem(2).url = url;
        // ID3v1 only: the head has no ID3v2 tag, so the last 128 bytes are asked for
        body = concat(new byte[600], id3v1("Far", "Net Band", "Wire", "1999"));
        // body must be set before the latch opens, because the handler reads it after waiting.
        answer.countDown();
        // Title, artist, album and year come from the 128-byte tail; the description is the item's
        // own.
        assertEquals("Far|Net Band|Wire|1999|-|An MP3 file on the server|", info(activity, 2));

        ConnectivityCheck.context = host.app;
        AudioCacheMap map = new AudioCacheMap(null);
        // The file is in the map's own directory and marked downloaded for the same URL, so its
        // ID3v2 tags must win over the server, whose body still says "Far".
        File file = new File(map.getDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), id3v2(3, "Kept", "Disk Band", "Local", "TYER", "2001"));
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        AudioCacheService.register("audio_cache.dat", map);
        assertEquals("Kept|Disk Band|Local|2001|-|An MP3 file on the server|", info(activity, 2));
    }

    @Test
    public void liveTrackShowsServerStatsOrJustItsOwnInfo() throws Exception {
        Audio568680 activity = start();
        // The path is /live, but only /7.html is served, so the stats shown must come from a
        // request for /7.html on the same host.
        Audio568680_PlaylistManager.getLoadedPlaylist().getItem(3).url = serve("/7.html") + "/live";
        // Fields are current, status, peak, max, unique and bitrate; everything after the sixth
        // comma, commas included, is the song title.
        body = "<html><body>3,1,5,32,2,128,Song, with comma</body></html>".getBytes(StandardCharsets.UTF_8);
        answer.countDown();
        assertEquals("Live Stream\n\nSong, with comma|-|-|-|Status: online\nListeners: 3 (2 unique)\n"
            + "Peak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps|The server's live stream|", info(activity, 3));

        // The latch is already open; a 404 page drops the stats, leaving only "Live Stream" and
        // hiding the stats view.
        status = 404;
        body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
        assertEquals("Live Stream|-|-|-|-|The server's live stream|", info(activity, 3));
    }

    @Test
    public void turningWhileABundledTracksInfoLoadsShowsItWhileTheSavedListLoads() {
        host.bind();
        // Built by hand instead of start() so the controller can save state and destroy the
        // activity.
        ActivityController<Audio568680> controller = Robolectric.buildActivity(Audio568680.class).setup();
        host.activity = controller.get();
        host.pump();
        controller.get().onContextItemSelected(host.entry(0, 6));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The system keeps the shown wait dialog in the state too, which Robolectric's showDialog doesn't
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // waitFor ends only when the recreated activity shows the info that was loading before the
        // turn.
        controller.pause().stop().destroy();
        host.activity = Robolectric.buildActivity(Audio568680.class).setup(state).get();
        host.waitFor(() -> ((Audio568680) host.activity).showingTrackInfo);
    }

    @Test
    public void cancellingTheWaitDialogStopsTheTask() throws Exception {
        Audio568680 activity = start();
        Audio568680_PlaylistManager.getLoadedPlaylist().getItem(3).url = serve("/7.html") + "/live";
        body = "<html><body>3,1,5,32,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
        // The latch still holds the server, so the task is waiting on its request when the wait
        // dialog is cancelled.
        host.pick(3, 6);
        TrackInfoTask<?> task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        // The reply comes only after the cancel; the task must still finish as cancelled without
        // showing the dialog.
        answer.countDown();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void id3v2SizesByVersionThenId3v1ElseNothing() throws IOException {
        // The 156-character album makes a frame size of 157, which needs more than seven bits, so
        // reading it by the wrong version's size rule misplaces the following frames.
        String album = "Album " + "x".repeat(150);
        assertEquals("Tïtle|Ärtist|" + album + "|1999", read(id3v2(3, "Tïtle", "Ärtist", album, "TYER", "1999")));
        // Version 4's TDRC holds a full date; only its first four characters become the year.
        assertEquals("Tïtle|Ärtist|" + album + "|2021",
            read(id3v2(4, "Tïtle", "Ärtist", album, "TDRC", "2021-06-01")));
        // Without an ID3v2 header, the ID3v1 tag at the end of the 528-byte slice supplies the
        // fields.
        assertEquals("One|Two|Three|1987", read(concat(new byte[400], id3v1("One", "Two", "Three", "1987"))));
        // No tag gives empty fields; the "Wrong" tag just after the slice must not be read.
        assertEquals("|||", read(new byte[400]));
    }

    @Test
    public void shortStatsLineOrErrorPageIsEmpty() {
        // Three fields are too few, and assertSame checks the result is the shared empty instance
        // itself.
        assertSame(TrackMetadata.empty(), MetadataFetchTask.parse("<html><body>3,1,5</body></html>"));
        // Seven fields whose counts are not numbers also give the empty instance.
        assertSame(TrackMetadata.empty(),
            MetadataFetchTask.parse("<html><body>Error, the server, is not, a, stream, you, see</body></html>"));
    }

    /** Reads the tags of an MP3 that sits inside a larger file, as an asset does in the package. */
    private static String read(byte[] mp3) throws IOException {
        // The MP3 starts 50 bytes in and a stray ID3v1 tag follows it, so readTags must keep to
        // offset 50 and mp3.length.
        File file = File.createTempFile("track", ".bin");
        Files.write(file.toPath(), concat(new byte[50], mp3, id3v1("Wrong", "Wrong", "Wrong", "0000")));
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            TrackMetadata t = TrackMetadata.readTags(in.getChannel(), 50, mp3.length);
            return t.title + "|" + t.artist + "|" + t.album + "|" + t.year;
        }
    }

    /** An ID3v2 tag with a Latin-1 title, a UTF-16 artist, a UTF-8 album and a year frame. */
    private static byte[] id3v2(int version, String title, String artist, String album, String yearId, String year) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] texts = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {yearId, year}};
        java.nio.charset.Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1};
        byte[] encodings = {0, 1, 3, 0};
        for (int i = 0; i < 4; i++) {
            byte[] text = texts[i][1].getBytes(charsets[i]);
            frames.writeBytes(texts[i][0].getBytes(StandardCharsets.ISO_8859_1));
            // The size counts the encoding byte plus the text; version 4 writes it syncsafe,
            // version 3 as a plain 32-bit number.
            frames.writeBytes(size(text.length + 1, version == 4));
            // Two zero flag bytes, then the encoding: 0 Latin-1, 1 UTF-16 (Java writes a byte
            // order mark first), 3 UTF-8.
            frames.writeBytes(new byte[]{0, 0, encodings[i]});
            frames.writeBytes(text);
        }
        // 30 zero bytes of padding, included in the tag size.
        frames.writeBytes(new byte[30]);
        // "ID3", major version, revision 0, flags 0, then the tag size, syncsafe in both versions;
        // 300 zero bytes follow the tag.
        return concat("ID3".getBytes(StandardCharsets.ISO_8859_1), new byte[]{(byte) version, 0, 0},
            size(frames.size(), true), frames.toByteArray(), new byte[300]);
    }

    /**
     * Four big-endian bytes of 7 bits each when syncsafe, else 8; 157 gives {0, 0, 1, 29} syncsafe
     * and {0, 0, 0, (byte) 157} plain.
     */
    private static byte[] size(int n, boolean syncsafe) {
        int shift = syncsafe ? 7 : 8;
        int mask = syncsafe ? 0x7f : 0xff;
        return new byte[]{(byte) (n >> 3 * shift & mask), (byte) (n >> 2 * shift & mask), (byte) (n >> shift & mask), (byte) (n & mask)};
    }

    private static byte[] id3v1(String title, String artist, String album, String year) {
        // 128 zero bytes with "TAG" at 0, the 30-byte title, artist and album fields at 3, 33 and
        // 63, and the year at 93.
        byte[] tag = new byte[128];
        String[] fields = {"TAG", title, artist, album, year};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < 5; i++) {
            byte[] text = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, tag, offsets[i], text.length);
        }
        return tag;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
