package com.zenmevik.yehrishtakehlatahai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that plays the tracks of a playlist with a MediaPlayer. Clients bind it to read its state
 * and send it commands as started intents; it reports its state, position and now-playing text
 * through local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * State of the player. The names travel as the STATE extra of STATE_CHANGED.
     */
    public enum PlayerState {
        /**
         * A track is loading; it plays, or stays paused, once prepared.
         */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.zenmevik.yehrishtakehlatahai.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zenmevik.yehrishtakehlatahai.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zenmevik.yehrishtakehlatahai.audio.action.STOP";
    private static final String ACTION_PREV = "com.zenmevik.yehrishtakehlatahai.audio.action.PREV";
    private static final String ACTION_NEXT = "com.zenmevik.yehrishtakehlatahai.audio.action.NEXT";
    private static final String BROADCAST = "com.zenmevik.yehrishtakehlatahai.broadcast.";
    private static final String EXTRA = "com.zenmevik.yehrishtakehlatahai.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * Fixed id, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 568680;
    /** Playlists registered by the playlist managers, by playlist id */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** Track to play once the awaited playlist is registered, if auto-play is on */
    int startTrack;
    /** True if the service may start startTrack by itself when the awaited playlist arrives */
    private boolean autoPlay;
    /** Id of the playlist a PLAY request waits for, or null */
    private String pendingPlaylistId;
    /** Receiver for the playlist manager's broadcasts while a playlist is awaited */
    private BroadcastReceiver playlistReceiver;
    private Playlist playlist;
    /** The track of the player, kept after a stop so clients can still tell what played last */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    /** A pause asked for while the track prepares: the track stays paused once prepared */
    private boolean pauseWhenPrepared;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    /** Broadcasts the position each second while playing */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing.
            if (state == PlayerState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Keeps a playlist loaded or expanded by a playlist manager, in place of any earlier one with
     * its id, so a PLAY request can name it by id.
     * @param loaded The loaded or expanded playlist
     */
    static void register(Playlist loaded) {
        // A list with no id cannot be named by a PLAY request and is not kept.
        if (loaded != null && loaded.id != null) {
            playlists.put(loaded.id, loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Keeps the last player type when the extra is absent.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A different id switches lists. The same id keeps the current object, even if a newer
            // list was registered under it.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                Playlist registered = playlists.get(id);
                if (registered == null) {
                    // Returns without playing; the receiver set up in awaitPlaylist starts the
                    // track once the list is registered.
                    awaitPlaylist(intent, id, index);
                    return START_NOT_STICKY;
                }
                playlist = registered;
            }
            if (playlist != null && index == -1) {
                // -1 means the list's current track, or the first track when none is current.
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // The paused track resumes only if it is the one asked for; the activity shares this
            // list and has already moved its current index to the track it asks for
            if (state == PlayerState.Paused && playlist != null
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // play() ignores an index outside the list.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // onPrepared reads this flag; play() clears it for each new track.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The returned index goes straight to play(), which ignores one outside the list.
                // Unlike NEXT, PREV never stops.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A MANUAL move; -1 from the list stops playback.
                moveTo(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending position updates are removed first, so none run against a released player.
        handler.removeCallbacks(positionRunnable);
        releasePlayer();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Waits for a playlist that is not in memory: sends the request's load intent, which has the
     * playlist manager load and register the list, and plays startTrack when the manager reports it
     * loaded, unless a client has turned auto-play off meanwhile.
     */
    private void awaitPlaylist(Intent intent, String id, int index) {
        pendingPlaylistId = id;
        // A negative index is played as the first track.
        startTrack = Math.max(index, 0);
        autoPlay = true;
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // The receiver is registered only once. Later waits reuse it, and only the most recent
        // pendingPlaylistId counts.
        if (prefix != null && playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loadedIntent) {
                    // The broadcast is not inspected; it is ignored until the awaited id is in the
                    // static map. The receiver stays registered until onDestroy.
                    Playlist loaded = pendingPlaylistId != null ? playlists.get(pendingPlaylistId) : null;
                    if (loaded != null) {
                        pendingPlaylistId = null;
                        playlist = loaded;
                        if (autoPlay) {
                            // Cleared before playing, so a second LOADED broadcast does not
                            // restart the track.
                            autoPlay = false;
                            play(startTrack);
                        }
                    }
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Show the title of the awaited track while its list loads
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            sendNowPlaying(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // Sent after the receiver is registered, so a quick reply from the manager is not
                // missed.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays the track at the index a playlist move returned, or stops at -1 (the end of the list).
     */
    private void moveTo(int index) {
        // -1 is the end of the list.
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /**
     * Starts preparing a track of the playlist: an asset from the app's assets, a track the audio
     * cache holds from its local file, any other URL by streaming.
     * @param index Index of the track
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is built; the state changes only when
        // setState(Preparing) runs below.
        releasePlayer();
        // The current index moves before the item is read, so the list and currentItem agree.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;
        // A pause asked for while an earlier track prepared does not carry over.
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before the source is opened, so clients hear of the change even when the track then
        // fails.
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        try {
            String url = currentItem.url;
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist folder when it is set
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "music" and url "a.mp3" give the asset path
                    // "music/a.mp3".
                    url = playlist.folder + "/" + url;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
                // setDataSource has already taken the descriptor, so it is closed at once.
                descriptor.close();
            } else {
                AudioCacheMap cacheMap = AudioCacheService.getMap(AudioCacheService.SHARED_FILE);
                // Only the SHARED_FILE cache is consulted, keyed by the track's URL.
                if (cacheMap != null && cacheMap.hasFile(url)) {
                    player.setDataSource(cacheMap.getPath(url));
                } else {
                    // Set only when the URL goes to the player as it is.
                    streaming = true;
                    player.setDataSource(url);
                }
            }
            // Set before prepareAsync, so onPrepared always follows a Preparing state.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Covers an asset that cannot be opened and a URL the player rejects.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (pauseWhenPrepared) {
            // Play resumes it from here, as any paused track
            setState(PlayerState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
        // The now-playing text is sent also when the track stays paused.
        sendNowPlaying(getTrackTitle());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's repeat and shuffle modes decide which track follows
        moveTo(playlist != null ? playlist.next(Playlist.Trigger.TRACK_END) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true stops MediaPlayer from also calling onCompletion, which would move on to
        // the next track.
        return true;
    }

    /**
     * Reports that the current track can't be played and stops
     */
    private void fail() {
        Intent intent = broadcastIntent("ERROR");
        // The title is read before stop(); stop() keeps currentItem, so either order gives the
        // same title.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.player_error, getTrackTitle()));
        stop();
        // Sent after stop(), so clients get STATE_CHANGED with Stopped before the ERROR.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops playback, ends the foreground state and lets the service end once unbound
     */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // The service ends only once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, broadcasts it, and keeps the notification and the position updates in step
     */
    private void setState(PlayerState newState) {
        state = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // Every change drops pending position updates; only Playing restarts them, so a pause
        // freezes the position.
        handler.removeCallbacks(positionRunnable);
        if (newState == PlayerState.Playing) {
            // Called on each switch to Playing, which refreshes the notification's title. A pause
            // keeps the foreground state and the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionRunnable, 1000L);
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel again on later calls only updates its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // A tap on the notification opens the player's activity
        Intent activityIntent = new Intent(this, Audio568680.class);
        activityIntent.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getTrackTitle())
            .setContentText(getString(R.string.Audio568680_activity_title))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build();
    }

    private void sendNowPlaying(String text) {
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return The position in milliseconds, or -1 while no prepared track is loaded
     */
    int getPosition() {
        // player is non-null in Playing and Paused, since stop() releases it and sets Stopped.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The duration in milliseconds, or -1 while no prepared track is loaded
     */
    int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
        }
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * @return True while the service has no track under way, as when it has just started
     */
    boolean isStarting() {
        // Also true after a stop, because the player is released.
        return player == null;
    }

    /**
     * @return True if the track plays from a remote URL rather than an asset or a cached file
     */
    boolean isStreaming() {
        // A cached file or an asset is not streaming, even if the track is remote.
        return player != null && streaming;
    }

    /**
     * @return True if a track is loaded (preparing, playing or paused)
     */
    boolean hasTrack() {
        return player != null;
    }

    /**
     * @return The title of the current track, its URL if it has no title, or "No Track"
     */
    String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
