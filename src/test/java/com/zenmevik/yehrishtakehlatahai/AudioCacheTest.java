package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** The audio cache: its service, its helper services and the activity's cache menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String E = "com.zenmevik.yehrishtakehlatahai.extra.";
    private static final String SHARED = "audio_cache.dat", OLD = "Audio568680_cache.dat";
    private Application app;
    private HttpServer server;
    private String url;
    private final byte[] body = new byte[50000];
    private volatile String type = "audio/mpeg";
    private volatile CountDownLatch gate;
    private AudioCacheService cache;
    private AudioService player;
    private FileDownloader downloader;
    private Audio568680 activity;
    /** The cache service's broadcasts, by name */
    private final List<String> got = new CopyOnWriteArrayList<>();
    /** Every data source the player was given */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshBroadcasts();
        app = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        player = Robolectric.buildService(AudioService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        for (Service service : new Service[]{player, cache}) {
            String action = service == player ? "audio.action.START" : "AudioCache.action.START";
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.zenmevik.yehrishtakehlatahai." + action,
                null, app, service.getClass()), new ComponentName(app, service.getClass()), service.onBind(null));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "LOADED"}) {
            filter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        if (gate != null) gate.countDown();
        server.stop(0);
        freshBroadcasts();
    }

    /** The broadcast manager is a process-wide singleton: receivers of other tests are dropped */
    private static void freshBroadcasts() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the activity, lets the cache load and points the remote track at the test server. */
    private void start() {
        activity = Robolectric.buildActivity(Audio568680.class).setup().get();
        pump();
        assertEquals(SHARED, cache.currentFile);
        ((PlaylistAdapter) list().getAdapter()).playlist.getItem(2).url = url;
    }

    /** Runs the services started so far, and what they lead to. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            if (name.equals("AudioService")) {
                player.onStartCommand(i, 0, 1);
            } else if (name.equals("FileDownloader")) {
                downloader.onStartCommand(i, 0, 1);
            } else if (name.equals("AudioCacheService")) {
                cache.onStartCommand(i, 0, 1);
            } else if (name.startsWith("AudioCache") || name.endsWith("PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName())
                        .asSubclass(android.app.IntentService.class), i).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The remote track's context menu entry of a group, or null. */
    private MenuItem entry(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void pick(int group) {
        assertTrue(activity.onContextItemSelected(entry(group)));
        pump();
    }

    private CacheItem.CacheState state() {
        return cache.currentMap.getState(url);
    }

    private void download() throws IOException {
        pick(12);
        waitFor(() -> cache.hasFile(url));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
    }

    @Test
    public void downloadShowsStateAndMenu() throws IOException {
        start();
        assertNull(entry(13));
        assertNull(entry(19));
        download();
        assertEquals(CacheItem.CacheState.DOWNLOADED, state());
        assertTrue(got.contains("DOWNLOADED"));
        // The list redraws through the activity's cache listener and shows the state
        shadowOf(Looper.getMainLooper()).idle();
        TextView description = list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.playlist_item_description);
        assertTrue(description.getText().toString().endsWith("Downloaded"));
        assertNull(entry(11));
        assertNull(entry(12));
        assertNotNull(entry(19));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() {
        start();
        pick(11);
        waitFor(() -> cache.hasFile(url) && played.contains(DataSource.toDataSource(cache.getPath(url))));
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelStopsTheDownload() {
        start();
        gate = new CountDownLatch(1);
        pick(12);
        waitFor(() -> state() == CacheItem.CacheState.DOWNLOADING);
        String path = cache.getPath(url);
        pick(13);
        gate.countDown();
        waitFor(() -> state() == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        start();
        download();
        String path = cache.getPath(url);
        pick(19);
        waitFor(() -> got.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(url));
        assertEquals(CacheItem.CacheState.READY, state());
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
        waitFor(() -> !app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        assertTrue(cache.hasFile("http://a/1") && cache.hasFile("http://a/22"));
        assertEquals(new File(cache.currentMap.getDirectory(), "11").getPath(), cache.getPath("http://a/22"));
        cache.onStartCommand(new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.SAVE_CACHE")
            .putExtra(E + "ONLY_IF_CHANGED", true), 0, 1);
        pump();
        AudioCacheMap saved = AudioCacheLoader.read(app, SHARED);
        assertTrue(saved.hasFile("http://a/1") && saved.hasFile("http://a/22"));
    }

    @Test
    public void downloadRules() {
        start();
        // Already cached: nothing is downloaded again
        cache.queueDownload(url);
        waitFor(() -> cache.hasFile(url));
        pump();
        assertTrue(cache.queueDownload(url));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.contains("ALREADY_IN_CACHE"));
        // An HTML answer is refused and nothing is kept
        String page = url + "?page";
        type = "text/html; charset=utf-8";
        cache.queueDownload(page);
        waitFor(() -> cache.currentMap.getState(page) == CacheItem.CacheState.ERROR);
        assertFalse(cache.hasFile(page));
        assertEquals(1, new File(cache.currentMap.getDirectory()).list().length);
        // Offline: no download and no delete
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(url + "?other"));
        assertFalse(cache.deleteFile(url));
        assertNull(entry(19));
        assertTrue(cache.hasFile(url));
        // No download runs, so no notification stays
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapRules() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("b", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.DOWNLOADED);
        other.setDownloaded("b", true);
        other.setState("c", CacheItem.CacheState.READY);
        map.mergeFrom(other);
        assertEquals(Arrays.asList("a QUEUED", "b ERROR"), changes);
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("b"));
        assertTrue(map.hasFile("b") && map.isTracked("c") && !map.isTracked("d"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        start();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(E + "FROM_URI", url).putExtra(E + "TO_PATH", "/files/audio_cache/x"));
        waitFor(() -> app.getFileStreamPath("other.dat").exists());
        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.hasFile(url));
        assertEquals(new File(cache.currentMap.getDirectory(), "x").getPath(), other.getPath(url));
        waitFor(() -> got.contains("DOWNLOADED"));
        assertFalse(cache.hasFile(url));
    }
}
