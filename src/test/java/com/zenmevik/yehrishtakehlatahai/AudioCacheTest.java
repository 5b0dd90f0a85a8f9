/*
 * Robolectric tests for the audio cache, backed by a local HTTP server that serves the same 50000
 * random bytes for any path. The server handler writes the first 1000 bytes and flushes. It then
 * waits on the optional gate latch before writing the rest, so a test can hold a download in the
 * DOWNLOADING state and cancel it. Tests drive the cache in two ways: through row 2's menu entries
 * via host.pick, and by calling AudioCacheService directly or sending it intents. They poll with
 * host.waitFor, then check the recorded broadcasts, the map states, the files on disk and the data
 * sources the player was given.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** The audio cache: its service, its helper services and the activity's cache menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * E prefixes every extra key. SHARED is the file start() expects as the service's current
     * file. OLD is a second file whose contents are merged into SHARED and then removed.
     */
    private static final String E = "com.zenmevik.yehrishtakehlatahai.extra.";
    private static final String SHARED = "audio_cache.dat", OLD = "Audio568680_cache.dat";
    private Application app;
    private HttpServer server;
    private String url;
    /**
     * Filled from Random(1) in setUp, so the bytes are the same on every run and a downloaded file
     * can be compared byte for byte.
     */
    private final byte[] body = new byte[50000];
    /**
     * Read on the server thread and changed by the test thread (to text/html in downloadRules),
     * hence volatile.
     */
    private volatile String type = "audio/mpeg";
    /**
     * When null the whole body is sent at once; when set, the last 49000 bytes wait until the
     * latch counts down, for at most 10 seconds.
     */
    private volatile CountDownLatch gate;
    private Host host;
    private AudioCacheService cache;
    /** The cache service's broadcasts, by name */
    private List<String> got;
    /** Every data source the player was given */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device has its external storage mounted, where the cached files are
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which url reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is announced up front even when the gate holds back the rest, so the
            // client sees a body still arriving.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 1000);
            out.flush();
            try {
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
        // The registry outlives a test
        AudioCacheService.register(SHARED, null);
        AudioCacheService.register(OLD, null);
        // Records every data source the player is given and reports 2000 ms for each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        host = new Host().bind(AudioService.class, AudioCacheService.class);
        cache = host.cache;
        // Records the cache service's broadcasts for the five listed names; tests check them with
        // got.contains.
        got = host.record("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.", null,
            "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "LOADED");
    }

    @After
    public void tearDown() {
        // Releases a handler still waiting on the gate so its thread can finish before the server
        // stops.
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    /** Starts the activity, lets the cache load and points the remote track at the test server. */
    private void start() {
        host.start(Audio568680.class, null);
        // The remote row is then repointed to the test server so its downloads hit the handler
        // above.
        assertEquals(SHARED, cache.currentFile);
        ((PlaylistAdapter) host.list().getAdapter()).playlist.getItem(2).url = url;
    }

    private CacheItem.CacheState state() {
        return cache.currentMap.getState(url);
    }

    private void download() throws IOException {
        // Row 2 menu entries as these tests use them: 11 download and play, 12 download, 13
        // cancel, 19 delete.
        host.pick(2, 12);
        host.waitFor(() -> cache.hasFile(url));
        // Equal content proves all 50000 bytes arrived, not just the first 1000.
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
    }

    @Test
    public void downloadShowsStateAndMenu() throws IOException {
        start();
        // Before any download there is neither a cancel nor a delete entry.
        assertNull(host.entry(2, 13));
        assertNull(host.entry(2, 19));
        download();
        assertEquals(CacheItem.CacheState.DOWNLOADED, state());
        assertTrue(got.contains("DOWNLOADED"));
        // The list redraws through the activity's cache listener and shows the state
        Host.idle();
        TextView description = host.list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.playlist_item_description);
        assertTrue(description.getText().toString().endsWith("Downloaded"));
        // After the download the download entries are gone and only delete remains.
        assertNull(host.entry(2, 11));
        assertNull(host.entry(2, 12));
        assertNotNull(host.entry(2, 19));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() {
        start();
        List<Intent> done = new ArrayList<>();
        // The DOWNLOADED broadcast of the downloader, caught to inspect the AUTOPLAY_INTENT it
        // carries.
        IntentFilter filter = new IntentFilter("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, filter);
        host.pick(2, 11);
        // Waits until the player was given the cached file's path, which shows the local copy was
        // played rather than the URL.
        host.waitFor(() -> cache.hasFile(url) && played.contains(DataSource.toDataSource(cache.getPath(url))));
        assertTrue(host.player.isPlaying());
        // Since Android 12 a pending intent made without FLAG_IMMUTABLE or FLAG_MUTABLE throws
        assertTrue(shadowOf((android.app.PendingIntent) done.get(0).getParcelableExtra(E + "AUTOPLAY_INTENT")).isImmutable());
    }

    @Test
    public void cancelStopsTheDownload() {
        start();
        // Set before the pick, so the download stalls after 1000 bytes and stays DOWNLOADING until
        // the cancel at 621; counting down afterwards lets the handler finish.
        gate = new CountDownLatch(1);
        host.pick(2, 12);
        host.waitFor(() -> state() == CacheItem.CacheState.DOWNLOADING);
        String path = cache.getPath(url);
        host.pick(2, 13);
        gate.countDown();
        host.waitFor(() -> state() == CacheItem.CacheState.CANCELLED);
        // The cancelled download leaves no partial file behind.
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        start();
        download();
        String path = cache.getPath(url);
        host.pick(2, 19);
        host.waitFor(() -> got.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url));
        // Deleting returns the entry to READY rather than dropping it from the map.
        assertEquals(CacheItem.CacheState.READY, state());
    }

    @Test
    public void rowsShowTheStatesOfTheCacheFileOnceItHasLoaded() throws Exception {
        // Never fetched; only its map entry and the file saved under the cache directory matter.
        String remote = "http://localhost:8765/remote.mp3";
        File dir = new File(app.getExternalFilesDir(null), "audio_cache");
        dir.mkdirs();
        Files.write(new File(dir, "saved").toPath(), body);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(remote, "saved");
        map.setDownloaded(remote, true);
        map.setState(remote, CacheItem.CacheState.DOWNLOADED);
        // The rows are drawn before the file loads, as on a cold start
        host.start(Audio568680.class, null);
        host.list();
        // The map is written after the rows are drawn, then LOAD_CACHE reloads it; the rows must
        // update to "Downloaded" without restarting the activity.
        AudioCacheLoader.write(app, SHARED, map);
        cache.onStartCommand(new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.LOAD_CACHE"), 0, 1);
        host.waitFor(() -> ((TextView) host.list().findViewHolderForAdapterPosition(2).itemView
            .findViewById(R.id.playlist_item_description)).getText().toString().endsWith("Downloaded"));
        assertTrue(cache.hasFile(remote));
    }

    private static void write(Context context, String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(key, "/any/" + key.length());
        map.setDownloaded(key, true);
        AudioCacheLoader.write(context, filename, map);
    }

    @Test
    public void sharedFileIsLoadedMergedAndSaved() throws Exception {
        write(app, SHARED, "http://a/1");
        write(app, OLD, "http://a/22");
        start();
        host.waitFor(() -> !app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        assertTrue(cache.hasFile("http://a/1") && cache.hasFile("http://a/22"));
        // Only the file name "11" survives loading; the directory becomes the current map's.
        assertEquals(new File(cache.currentMap.getDirectory(), "11").getPath(), cache.getPath("http://a/22"));
        // The SHARED file read back afterwards must hold keys from both files.
        cache.onStartCommand(new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.SAVE_CACHE")
            .putExtra(E + "ONLY_IF_CHANGED", true), 0, 1);
        host.pump();
        AudioCacheMap saved = AudioCacheLoader.read(app, SHARED);
        assertTrue(saved.hasFile("http://a/1") && saved.hasFile("http://a/22"));
    }

    @Test
    public void downloadRules() {
        start();
        // Already cached: nothing is downloaded again
        cache.queueDownload(url);
        host.waitFor(() -> cache.hasFile(url));
        host.pump();
        assertTrue(cache.queueDownload(url));
        assertNull(shadowOf(app).getNextStartedService());
        Host.idle();
        assertTrue(got.contains("ALREADY_IN_CACHE"));
        // An HTML answer is refused and nothing is kept
        String page = url + "?page";
        // An HTML answer ends in ERROR, and the cache directory still holds only the one earlier
        // file.
        type = "text/html; charset=utf-8";
        cache.queueDownload(page);
        host.waitFor(() -> cache.currentMap.getState(page) == CacheItem.CacheState.ERROR);
        assertFalse(cache.hasFile(page));
        assertEquals(1, new File(cache.currentMap.getDirectory()).list().length);
        // Offline: no download and no delete
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url + "?other"));
        assertFalse(cache.deleteFile(url));
        assertNull(host.entry(2, 19));
        assertTrue(cache.hasFile(url));
        // No download runs, so no notification stays
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapRules() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        // The listener hears only setState calls on map itself, not entries arriving through
        // mergeFrom.
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("b", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.DOWNLOADED);
        other.setDownloaded("b", true);
        other.setState("c", CacheItem.CacheState.READY);
        map.mergeFrom(other);
        assertEquals(Arrays.asList("a QUEUED", "b ERROR"), changes);
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("a"));
        // Merging gives b the other map's DOWNLOADED state and its file, replacing ERROR, keeps a
        // as QUEUED and adds c as tracked.
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("b"));
        assertTrue(map.hasFile("b") && map.isTracked("c") && !map.isTracked("d"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        start();
        // The filename extra routes the record into other.dat, not the current map. TO_PATH keeps
        // only its name "x" under the current directory, and a DOWNLOADED broadcast is still sent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(E + "FROM_URI", url).putExtra(E + "TO_PATH", "/files/audio_cache/x"));
        host.waitFor(() -> app.getFileStreamPath("other.dat").exists());
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.hasFile(url));
        assertEquals(new File(cache.currentMap.getDirectory(), "x").getPath(), other.getPath(url));
        host.waitFor(() -> got.contains("DOWNLOADED"));
        assertFalse(cache.hasFile(url));
    }
}
