package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The playlist manager's actions, run as the activity starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.";
    private static final String X = "com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.";
    private static final String FILE = "Audio568680_playlist.json";
    private static final String ID = "Audio568680/playlist_1008662_763603_568680";
    private Application app;
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio568680_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action, String filename) {
        Intent i = new Intent(P + "action." + action, null, app, Audio568680_PlaylistManager.class);
        return i.putExtra(X + "FILENAME", filename);
    }

    /** Runs the manager on an intent and returns the last broadcast name and status. */
    private String run(Intent i) {
        got.clear();
        Robolectric.buildIntentService(Audio568680_PlaylistManager.class, i).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = got.get(got.size() - 1);
        return last.getAction().substring(P.length() + 10) + " " + last.getStringExtra(X + "STATUS");
    }

    private Playlist build(boolean tracks) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = ID;
        if (tracks) {
            e.setTracks(new String[]{"tone1.mp3", "http://localhost:8765/live"}, new String[]{"A", "B"},
                new String[]{"a", "b"}, new String[]{"asset", "live"});
        }
        return e.build();
    }

    private Intent expand() {
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio568680_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio568680_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio568680_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio568680_track_types);
    }

    @Test
    public void loadFindsFreshStaleMissingAndBadFiles() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", FILE)));
        Playlist saved = build(true);
        saved.setCurrentIndex(1);
        Audio568680_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals("PLAYLIST_SAVED null", run(intent("SAVE", FILE)));
        Audio568680_PlaylistManager.setLoadedPlaylist(null);

        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD", FILE)));
        Playlist loaded = Audio568680_PlaylistManager.getLoadedPlaylist();
        assertEquals(ID, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistManagerStatus.FRESH, Audio568680_PlaylistManager.readStatus(app));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE)));
        assertEquals("PLAYLIST_LOADED null", run(Audio568680_PlaylistManager.createLoadIntent(app, FILE)));

        Files.write(file.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", FILE)));
    }

    @Test
    public void expandBuildsTheResourceTracksAndSavesThem() {
        Audio568680_PlaylistManager.setLoadedPlaylist(build(false));
        assertEquals("PLAYLIST_SAVED null", run(expand()));
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(ID, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio568680_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isCacheable());
        assertTrue(expanded.getItem(3).source.isLive());
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        Audio568680_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() {
        Audio568680_PlaylistManager service =
            Robolectric.buildIntentService(Audio568680_PlaylistManager.class, null).create().get();
        service.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audio568680_PlaylistManager.class), 0, 1);
        service.onHandleIntent(intent("LOAD", FILE));
        Audio568680_PlaylistManager.setLoadedPlaylist(build(false));
        service.onHandleIntent(expand());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", got.get(1).getStringExtra(X + "STATUS"));
        assertEquals(ID, got.get(1).getStringExtra(X + "PLAYLIST_ID"));
    }

    @Test
    public void emptyFilenameIsAnError() {
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
        Audio568680_PlaylistManager.setLoadedPlaylist(build(true));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
    }

    /** Runs every playlist manager request the activity has made, until none is left. */
    private List<String> serveActivity() {
        List<String> served = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (Audio568680_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                served.add(run(i));
            }
        }
        return served;
    }

    private int shownTracks(ActivityController<Audio568680> controller) {
        RecyclerView.Adapter<?> adapter = controller.get().recyclerView.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void activityExpandsOnFirstStartAndLoadsTheSavedListLater() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        ActivityController<Audio568680> first = Robolectric.buildActivity(Audio568680.class).setup();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED null]", serveActivity().toString());
        assertEquals(4, shownTracks(first));
        first.pause().stop().destroy();
        serveActivity();

        ActivityController<Audio568680> second = Robolectric.buildActivity(Audio568680.class).setup();
        assertEquals("PLAYLIST_LOADED null", serveActivity().get(0));
        assertEquals(4, shownTracks(second));
        second.pause().stop().destroy();
    }
}
