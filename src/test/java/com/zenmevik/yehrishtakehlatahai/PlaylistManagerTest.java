/*
 * Runs the playlist manager intent service on load, save, expand and cancel intents, and through
 * the activity's own startup. It checks the broadcasts it sends and the playlist it keeps in a
 * static slot. setUp clears that slot, then registers two recorders on the same actions: one tags
 * each broadcast with its STATUS extra and one with its PLAYLIST_ID, so a test can check either.
 * run clears both, runs one intent to completion on a fresh service, and idles the main looper so
 * the local broadcasts arrive. build makes a playlist with the test's id, with two tracks or none.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playlist manager's actions, run as the activity starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the manager's actions and broadcasts; X prefixes its extra keys.
     */
    private static final String P = "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.";
    private static final String X = "com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.";
    private static final String FILE = "Audio568680_playlist.json";
    private static final String ID = "Audio568680/playlist_1008662_763603_568680";
    private static final String[] NAMES = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    private Application app;
    private Host host;
    /** The manager's broadcasts as "NAME STATUS", and as "NAME PLAYLIST_ID" */
    private List<String> got, ids;

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
        // The loaded playlist is static and outlives a test, so each test starts with none.
        Audio568680_PlaylistManager.setLoadedPlaylist(null);
        got = host.record(P + "broadcast.", X + "STATUS", NAMES);
        ids = host.record(P + "broadcast.", X + "PLAYLIST_ID", NAMES);
    }

    private Intent intent(String action, String filename) {
        Intent i = new Intent(P + "action." + action, null, app, Audio568680_PlaylistManager.class);
        return i.putExtra(X + "FILENAME", filename);
    }

    /** Runs the manager on an intent and returns the last broadcast name and status. */
    private String run(Intent i) {
        got.clear();
        ids.clear();
        // handleIntent runs onHandleIntent for this one intent on the test thread.
        Robolectric.buildIntentService(Audio568680_PlaylistManager.class, i).create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so they reach got only after it
        // idles.
        Host.idle();
        // Throws if the manager sent no broadcast.
        return got.get(got.size() - 1);
    }

    private Playlist build(boolean tracks) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = ID;
        if (tracks) {
            // One asset and one live URL, with titles, descriptions and types given per track.
            e.setTracks(new String[]{"tone1.mp3", "http://localhost:8765/live"}, new String[]{"A", "B"},
                new String[]{"a", "b"}, new String[]{"asset", "live"});
        }
        return e.build();
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes expand end in a save, so the last broadcast is
        // PLAYLIST_SAVED.
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio568680_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio568680_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio568680_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio568680_track_types);
    }

    @Test
    public void loadFindsFreshStaleMissingAndBadFiles() throws Exception {
        // No file has been written yet.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD", FILE)));
        Playlist saved = build(true);
        // The current index 1 is saved with the list and is expected back after the load.
        saved.setCurrentIndex(1);
        Audio568680_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", FILE)));
        Audio568680_PlaylistManager.setLoadedPlaylist(null);

        assertEquals("PLAYLIST_LOADED", run(intent("LOAD", FILE)));
        Playlist loaded = Audio568680_PlaylistManager.getLoadedPlaylist();
        assertEquals("PLAYLIST_LOADED " + ID, ids.get(0));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistManagerStatus.FRESH, Audio568680_PlaylistManager.readStatus(app));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moving the timestamp back two days (2 × 86,400,000 ms) makes a plain LOAD report STALE,
        // while the intent from createLoadIntent still loads the same file.
        json.put("timestamp", json.getLong("timestamp") - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", FILE)));
        assertEquals("PLAYLIST_LOADED", run(Audio568680_PlaylistManager.createLoadIntent(app, FILE)));

        // A truncated JSON document makes the load fail with ERROR_LOADING.
        Files.write(file.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD", FILE)));
    }

    @Test
    public void expandBuildsTheResourceTracksAndSavesThem() {
        // Expanding works on the loaded list; with none loaded the same intent reports
        // ERROR_EXPANDING below.
        Audio568680_PlaylistManager.setLoadedPlaylist(build(false));
        assertEquals("PLAYLIST_SAVED", run(expand()));
        assertEquals("PLAYLIST_EXPANDED " + ID, ids.get(0));
        Playlist expanded = Audio568680_PlaylistManager.getLoadedPlaylist();
        // The four tracks come from the resource arrays: item 0 an asset, item 2 cacheable, item 3
        // live.
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isCacheable());
        assertTrue(expanded.getItem(3).source.isLive());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        // A play request that names the list gets the expanded tracks
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A play request naming only the list id is expected to use the manager's loaded object
        // itself.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent("com.zenmevik.yehrishtakehlatahai.audio.action.PLAY", null, app,
            AudioService.class).putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYLIST_ID", ID), 0, 1);
        assertSame(expanded, player.getPlaylist());

        Audio568680_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() {
        // Built with a null intent so that the CANCEL, LOAD and EXPAND below can be fed one at a
        // time.
        Audio568680_PlaylistManager service =
            Robolectric.buildIntentService(Audio568680_PlaylistManager.class, null).create().get();
        // CANCEL goes through onStartCommand; both later requests then report cancelled instead of
        // running.
        service.onStartCommand(new Intent(P + "action.CANCEL", null, app, Audio568680_PlaylistManager.class), 0, 1);
        service.onHandleIntent(intent("LOAD", FILE));
        Audio568680_PlaylistManager.setLoadedPlaylist(build(false));
        service.onHandleIntent(expand());
        // One idle delivers both broadcasts, in the order they were sent.
        Host.idle();
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", got.toString());
        // The cancelled expand carries the loaded list's id.
        assertEquals("ERROR " + ID, ids.get(1));
    }

    @Test
    public void emptyFilenameIsAnError() {
        // An empty file name fails both a load and a save with ERROR status.
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD", "")));
        Audio568680_PlaylistManager.setLoadedPlaylist(build(true));
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
    }

    /** Runs every playlist manager request the activity has made; returns the broadcasts. */
    private List<String> serveActivity() {
        got.clear();
        // pump runs, as intent services, the manager requests the activity started.
        host.pump();
        return got;
    }

    private int shownTracks(ActivityController<Audio568680> controller) {
        RecyclerView.Adapter<?> adapter = controller.get().recyclerView.getAdapter();
        // With no adapter set yet, the list counts as empty.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void activityExpandsOnFirstStartAndLoadsTheSavedListLater() {
        // Binding none leaves player and cache unbindable, so pump drops their starts and only the
        // manager runs.
        host.bind();
        ActivityController<Audio568680> first = Robolectric.buildActivity(Audio568680.class).setup();
        // First run: no saved file, so the list is expanded from the resources and saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", serveActivity().toString());
        assertEquals(4, shownTracks(first));
        first.pause().stop().destroy();
        // Runs the first activity's teardown starts now, so they are not counted as the second
        // activity's.
        serveActivity();

        ActivityController<Audio568680> second = Robolectric.buildActivity(Audio568680.class).setup();
        // The saved file now exists, so the second start's first broadcast is a load.
        assertEquals("PLAYLIST_LOADED", serveActivity().get(0));
        assertEquals(4, shownTracks(second));
        second.pause().stop().destroy();
    }
}
