/*
 * Drives the player service through the real activity under Robolectric and checks the service's
 * state, the activity's views and the broadcasts the service sends. Every media source reports a
 * length of two seconds. setUp makes a Host that binds a real AudioService and leaves the cache
 * service unbindable. It registers a recorder for the service's local broadcasts before any test
 * starts the activity, so got sees every change from the first tap onward. The helpers tap rows,
 * click views and menu items, and then pump the host, so any service start the activity makes runs
 * before the test checks anything. playToEnd moves the main looper's clock past a track's length.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service, driven as the activity drives it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * B prefixes the service's broadcast actions and E its extra keys; record strips B, so entries
     * in got read like "ERROR" or "STATE_CHANGED Playing".
     */
    private static final String B = "com.zenmevik.yehrishtakehlatahai.broadcast.";
    private static final String E = "com.zenmevik.yehrishtakehlatahai.extra.";
    /**
     * The test expects row 2 to play this URL: it keys the injected failure, the cache entry and
     * the shared text below.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    private Application app;
    private Host host;
    /**
     * The same instance Host binds for the activity, so its getters see what the activity's clicks
     * did.
     */
    private AudioService service;
    /**
     * Each start replaces this, so the helpers below always act on the latest activity.
     */
    private Audio568680 activity;
    /** Each broadcast of the service as "NAME" or "STATE_CHANGED State" */
    private List<String> got;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts two seconds and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Only the player is bound for real, so pump drops any start of the cache service.
        host = new Host().bind(AudioService.class);
        service = host.player;
        // The recorder is registered after new Host(), which resets the process-wide broadcast
        // manager, so it sits on the instance the activity and service will use. Because the STATE
        // extra is given, STATE_CHANGED entries carry the state name.
        got = host.record(B, E + "STATE", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
            "TRACK_CHANGED", "ERROR");
    }

    private void start(Intent intent) {
        // Going through host runs the service starts that the activity's setup makes before this
        // returns.
        activity = host.start(Audio568680.class, intent);
    }

    private void tap(int index) {
        // list() lays the RecyclerView out at 1000x2000 first, so that the row's view holder
        // exists to be clicked.
        host.list().findViewHolderForAdapterPosition(index).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // 2100 ms is just past the 2000 ms length, so the track's completion fires; pump then runs
        // any start that completion leads to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.pump();
    }

    @Test
    public void tappingATrackPlaysIt() {
        start(new Intent());
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
        // A 2000 ms track is expected to show as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(got.contains("STATE_CHANGED Preparing"));
        assertTrue(got.contains("STATE_CHANGED Playing"));
        assertTrue(got.contains("NOW_PLAYING_TEXT_CHANGED"));
        // One second of looper time lets the periodic position broadcast go out at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(got.contains("POSITION_CHANGED"));
        // The notification shown while playing opens the activity
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent unwraps the Intent held by the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio568680.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Index 1 is "High Tone"; the extra alone starts playback, with no tap.
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("High Tone", service.getTrackTitle());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausePlayAndStop() {
        start(new Intent());
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Cleared so the check after play sees only what resuming sent.
        got.clear();
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The paused track resumes rather than starting again
        assertFalse(got.contains("STATE_CHANGED Preparing"));
        // Another track tapped while paused plays that track
        click(R.id.pause);
        // A tap while paused switches tracks instead of resuming row 0.
        tap(1);
        assertEquals("High Tone", service.getTrackTitle());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // A stopped service is expected to report position -1 and an empty title.
        assertEquals(-1, service.getPosition());
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPauseWhileTheTrackPreparesHolds() {
        // A 1500 ms preparation delay keeps the track in Preparing until the looper is idled past
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 1500));
        start(new Intent());
        tap(2);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        click(R.id.pause);
        // 1600 ms passes the 1500 ms delay, so preparation finishes after the pause; the service
        // is expected to stay paused rather than start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void prevAndNextMoveThroughTheService() {
        start(new Intent());
        tap(0);
        click(R.id.next);
        assertEquals("High Tone", service.getTrackTitle());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Low Tone", service.getTrackTitle());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theSeekBarSeeks() {
        start(new Intent());
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 1500 ms would. The expected
        // "0:01" shows whole seconds only.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        // The seek's effects are posted, so the main looper must run before the position is read.
        Host.idle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndReachTheService() {
        start(new Intent());
        tap(0);
        // One click on each indicator is expected to move from the defaults to SHUFFLE and
        // ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // A new activity reads the modes back
        start(new Intent());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.zenmevik.yehrishtakehlatahai.AudioActivity", 0)
            .getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsThePlayingTrackOrTheChosenOne() {
        start(new Intent());
        tap(0);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Low Tone"));
        // Picks the group-4 entry of row 2's context menu; the shared text is then expected to
        // hold the remote URL rather than the playing track.
        host.pick(2, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(REMOTE));
    }

    @Test
    public void atTheEndOfTheListRepeatOffStopsOneRepeatsAllWraps() {
        start(new Intent());
        // Row 3 is the last of the four tracks, so its end reaches the end of the list.
        tap(3);
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // With ONE_TRACK the same index 3 is prepared again at its end.
        menu(R.id.repeat_mode_single);
        tap(3);
        got.clear();
        playToEnd();
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(got.contains("STATE_CHANGED Preparing"));
        assertTrue(service.isPlaying());
        // With ALL_TRACKS the end of index 3 wraps to index 0, "Low Tone".
        menu(R.id.repeat_mode_all);
        playToEnd();
        assertEquals("Low Tone", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleOrderPicksTheNextTrackAtATracksEnd() {
        start(new Intent());
        menu(R.id.shuffle_mode_on);
        // Replaces the random order after shuffle is on, so the successor of track 0 is known: in
        // 3, 0, 2, 1 it is 2.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(3, 0, 2, 1));
        tap(0);
        playToEnd();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableSourceBroadcastsAnError() {
        // setDataSource for REMOTE throws this IOException, so tapping row 2 fails during setup.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        start(new Intent());
        tap(2);
        assertTrue(got.contains("ERROR"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
    }

    @Test
    public void aPlayForAListNotInMemoryLoadsItThenPlays() throws ReflectiveOperationException {
        start(new Intent());
        // A new process keeps no lists
        Field kept = AudioService.class.getDeclaredField("playlists");
        kept.setAccessible(true);
        ((Map<?, ?>) kept.get(null)).clear();
        // The play intent carries the track index, the list's id, the manager's action prefix, and
        // a PendingIntent wrapping a load of the saved list file, for the service to use when it
        // lacks the list.
        Intent play = new Intent("com.zenmevik.yehrishtakehlatahai.audio.action.PLAY", null, app, AudioService.class)
            .putExtra(E + "TRACK_INDEX", 1)
            .putExtra(E + "PLAYLIST_ID", service.getPlaylist().id)
            .putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio568680_PlaylistManager.getActionPrefix())
            .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio568680_PlaylistManager.createLoadIntent(app, "Audio568680_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        // A second service built outside Host, so the activity's binding plays no part.
        AudioService other = Robolectric.buildService(AudioService.class).create().get();
        other.onStartCommand(play, 0, 1);
        // Right after the start the list is not loaded yet; pump runs the manager's load, after
        // which other is expected to play track 1.
        assertEquals(null, other.getPlaylist());
        host.pump();
        assertTrue(other.isPlaying());
        assertEquals("High Tone", other.getTrackTitle());
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndOtherUrlsStream() {
        start(new Intent());
        tap(2);
        // Row 2 is remote and, with nothing cached, streams.
        assertTrue(service.isStreaming());
        ConnectivityCheck.context = app;
        // The map records REMOTE as downloaded to a local path, and register makes the cache
        // service read it under the name "audio_cache.dat".
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(REMOTE, "/cache/remote-copy.mp3");
        map.setDownloaded(REMOTE, true);
        AudioCacheService.register("audio_cache.dat", map);
        tap(2);
        // The registration is static, so it is cleared before the asserts and later tests do not
        // see it.
        AudioCacheService.register("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        // A second tap on row 2, made while the entry was registered, is expected to play the
        // cached file and not stream.
        assertFalse(service.isStreaming());
    }
}
