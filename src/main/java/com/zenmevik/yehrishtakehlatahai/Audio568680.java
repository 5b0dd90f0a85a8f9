package com.zenmevik.yehrishtakehlatahai;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The audio player activity java code
 */
public class Audio568680 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /** Helper used to check if the parent activities can be reached */
    private static AndromoActivity.NavHelper sNavHelper = new AndromoActivity.NavHelper();
    /** Background color of the toolbar */
    private int toolbarColor;
    /** The index of this activity within the array of activities */
    int activityIndex = -1;
    /** A code for the pending request */
    private int pendingRequestType = -1;
    /** A track associated with the pending request */
    private int pendingRequestTrack = -1;
    /** Type of player used to play the stream */
    private PlayerType playerType = PlayerType.STREAM;
    /** Message handler to pass messages to the UI thread */
    private final Handler mainHandler = new Handler();
    /** Toast object for showing status messages */
    private Toast toast = null;
    /** Current status text to display */
    private String statusText;
    /** Color for active controls */
    private int activeColor = 0xDFFFFFFF;
    /** Color for inactive controls */
    private int inactiveColor = 0xDFFFFFFF;
    /** Current playlist for the audio file list */
    private Playlist playlist;
    /** A SeekBar to show playback progress */
    private SeekBar seekBar;
    /** TextView to display the current time */
    private TextView currentTimeView;
    /** TextView to display the total time */
    private TextView totalTimeView;
    /** TextView to display the track title */
    private TextView trackTitleView;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;
    /** Receiver for player status messages */
    private AudioServiceReceiver audioReceiver;
    /** Receiver that will get ringtone set status */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver that will get playlist manager status */
    private PlaylistManagerReceiver playlistReceiver;
    /** Receiver that will get the cache file status */
    private AudioCacheServiceReceiver cacheReceiver;
    /** Local broadcast manager to handle broadcasts from the services */
    private LocalBroadcastManager broadcastManager;
    /** Handler for sync with cache service */
    private CacheSyncTask cacheSyncTask;
    /** True if the playlist is loaded, expanded and saved by PlaylistManager */
    private boolean playlistExpandable;
    /** Flag to remember we need to play the first track when the service connects */
    private boolean playFirstTrack;
    /** True if this instance is being retained on rotate */
    private boolean retainingInstance;
    /** RecyclerView of the audio files */
    protected RecyclerView recyclerView;
    /** LayoutManager for the RecyclerView of the audio files */
    protected LinearLayoutManager layoutManager;
    /** Refresh menu item */
    private MenuItem refreshMenuItem;
    /** Flag to remember we need to start a refresh progress indicator when the refresh menu item comes available */
    private boolean refreshProgressActive;
    /** Flag to remember we need to add a refresh menu item */
    private boolean needRefreshAction;
    /** View used in the track info dialog */
    private View trackInfoView;
    /** Track info saved across configuration changes */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Track currently being queried for its metadata */
    AudioItem pendingTrackItem;
    /** True if the track info dialog is showing */
    boolean showingTrackInfo;
    /** AsyncTask used to query the audio file metadata */
    TrackInfoTask trackInfoTask;
    /** URL of the last server query that returned some error */
    volatile String lastErrorUrl;
    // Preference keys
    /** App preferences */
    private static final String PREFS_STRING = "com.zenmevik.yehrishtakehlatahai.AudioActivity";
    /** Playlist repeat mode */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /** Playlist shuffle mode */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /** Binder for the AudioService, used to send commands to the service */
    private AudioService audioService;
    /** Binder for the AudioCacheService, used to send commands to the service */
    private AudioCacheService audioCacheService;
    /** Listener for the cache service, released when the service disconnects */
    private CacheListener cacheListener;
    /** Service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder is a CacheBinder holding a reference to the service; a null reference
            // leaves audioService null, which the checks below tolerate.
            audioService = (AudioService) ((CacheBinder) boundService).serviceReference.get();
            serviceBound = true;
            // Update the UI if the service is already playing the playlist
            updatePlaybackUi();
            // If the audio service is paused on this playlist we should show the blinking time counter
            if (Audio568680.this.audioService != null && Audio568680.this.isPlayingCurrentPlaylist() &&
                Audio568680.this.audioService.getState() == AudioService.PlayerState.Paused) {
                // Flash the current time counter
                startBlinking();
            }
            //Make sure the playlist starts with what the service uses
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // See if the service's list matches the current playlist
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's own list object so the UI and the service share one
                        // current index and shuffle order instead of two copies that drift apart.
                        playlist = servicePlaylist;
                        // Clearing startTrack and auto-play keeps the service from jumping to a
                        // track by itself now that the activity drives playback.
                        audioService.startTrack = 0;
                        //does the service want to start automatically?
                        audioService.setAutoPlay(false);
                        // Re-assign the adapter to update its playlist reference
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list, assign our initial list
                    audioService.setPlaylist(playlist);
                    // The service had nothing to play, so it gets our list with the same
                    // no-auto-play settings used when the lists match.
                    audioService.startTrack = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the start intent wins over the play-first flag, and both
                // are cleared so playback starts only once per connection.
                if (pendingAutoPlayTrack >= 0) {
                    // Automatically start playing
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (Audio568680.this.playFirstTrack) {
                    // Automatically start playing the first track
                    playTrack(0);
                    Audio568680.this.playFirstTrack = false;
                }
            }
            //Set the shuffle and repeat UI in case we connect after the playlist was loaded
            updateShuffleIndicator(getShuffleMode());
            // Shuffle and repeat are read again here because the preferences or the service may
            // have settled them after onCreate drew the indicators.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // callers still check isPlayingCurrentPlaylist before relying on it.
            serviceBound = false;
        }
    };
    /** Indicates that the service to play the playlist is connected */
    private boolean serviceBound = false;
    /** Indicates that a bind service request is being made */
    private boolean bindRequested = false;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((CacheBinder) boundService).serviceReference.get();
            cacheBound = true;
            // The list is redrawn whenever a cache state changes
            cacheListener = new CacheListener(recyclerView);
            audioCacheService.clientListener = cacheListener;
            // When the service gets connected, synchronize the cache file we have now
            AudioCacheService service = audioCacheService;
            // The shared cache file is selected first so the activity file below can be compared
            // against the service's current file.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (service.currentMap != null) {
                    if (!filename.equals(service.currentFile)) {
                        // With no current file there is no map to save, so the shared file is
                        // selected directly with the flag set to true.
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.selectFile(filename, true);
                        } else {
                            // Save the previous map
                            AudioCacheService.register(service.currentFile, service.currentMap);
                            service.saveCache(service.currentFile);
                            service.selectFile(filename, false);
                        }
                    }
                } else {
                    service.selectFile(filename, false);
                }
            }
            // We need to check for a pending file merge of the activity's own cache file
            service = audioCacheService;
            // The activity's own cache file is merged into the current map and then deleted, but
            // only if it exists and is not already the file in use.
            filename = "Audio568680_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(service, filename)
                && !filename.equals(service.currentFile)) {
                // Merge the old file with the current cache map
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
                intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // Synchronize the list's cache states with the service
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheListener here keeps later messages from reaching a listener whose
            // service is gone.
            cacheBound = false;
            // Avoid a chance of receiving a message with a cacheListener that's not connected
            audioCacheService.clientListener = null;
            cacheListener = null;
        }
    };
    /** Indicates that the cache service to download files is connected */
    private boolean cacheBound;
    /** Flags for the features offered in the menus */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /** Visibility state of the blinking time counter */
    private boolean blinkState = false;
    /** Handler object for scheduling a timer to blink the current time TextView */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        /**
         * Toggles the visibility of the current time text in order to make it blink
         */
        @Override
        public void run() {
            // Toggle visibility of the current time TextView
            if (currentTimeView != null) {
                // Each tick flips visibility, so one full on-off cycle takes two intervals of the
                // BlinkTimer.
                currentTimeView.setVisibility(
                    blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /** Runnable object for updating the playback progress */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // If the audio service is available, update the progress bar and counters
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar if we have a new value
                    int progressPoint = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set so it
                    // shows the start and the counter reads 0:00.
                    if (progressPoint != -1) {
                        seekBar.setProgress(progressPoint);
                        setCurrentTime(TimeFormatter.format(progressPoint));
                    } else {
                        seekBar.setProgress(progressPoint);
                        setCurrentTime("0:00");
                    }
                    // If we're still playing, schedule a refresh in a second
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself once a second only while playing, so a pause
                        // or stop ends the refresh loop with no separate cancel.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /** Pending auto-play track index set from the start intent */
    private int pendingAutoPlayTrack = -1;
    /** Surface rotation at the time it was last handled */
    private int lastRotation = -1;

    /**
     * May be called due to screen rotation
     * @param savedInstanceState State data saved from before screen rotation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the superclass handler
        super.onCreate(savedInstanceState);
        // Get the broadcast manager for communication with the services
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio568680_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // still find the controls layout.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Set the click handler for the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Set the click handler for the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Set a click handler for the previous track button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Set a click handler for the next track button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Enable the shuffle indicator to toggle shuffle mode
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Enable the repeat indicator to cycle repeat modes
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Access the RecyclerView for the audio files
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Specify that changes in content do not change the layout size of the RecyclerView
        // Use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Calculate the index of this activity if we don't already have it
        if (activityIndex == -1) {
            // Get the name of this class
            String audioActivityClassName = this.getClass().getName();
            // Get the root package name
            String packageClassName = this.getPackageName();
            // Entries in activity_000_classes are names relative to the package, so the full name
            // is the package, a dot and the entry.
            packageClassName += ".";
            // Retrieve class names for all activities
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            // Find the index of this activity by looking for its name in the list
            activityIndex = -1;
            int len = classNames.length;
            // The index stays -1 when no entry matches; ActivityNames.getTitle then receives -1.
            for (int i = 0; i < len; ++i) {
                String prefix = packageClassName;
                prefix += classNames[i];
                if (audioActivityClassName.equals(prefix)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Restore some initial settings from the saved instance state
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Get back the track info state from before
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastErrorUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            // Start a progress indicator if we had one before
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // See if we were sent an intent for the initial settings
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // See if we got a message to start playing a track
            this.pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        // Playback of the first track is never requested on create; only an AutoPlayTrack extra
        // starts playback automatically.
        this.playFirstTrack = false;
        // Load the playlist
        if (!Audio568680_PlaylistManager.isLoading(this)) {
            // We're not currently loading from PlaylistManager
            this.playlistExpandable = Playlist.hasSaved(this);
            if (this.playlistExpandable) {
                // We have a saved list, load it asynchronously
                // Show a refresh icon while loading/refreshing the playlist
                this.needRefreshAction = true;
                // 86400 seconds times 1000 gives 86,400,000 ms, so a saved list older than one day
                // is not loaded.
                long maxAgeAllowed = 86400 * 1000;  // Millisecond equivalent of one day
                // If we're showing track info we should fetch the saved list no matter how old because we
                // need to know where the current track is
                if (restoringTrackInfo || this.showingTrackInfo) {
                    // A max age of 0 is passed to always import the saved list, so the current
                    // track position is known for the dialog.
                    maxAgeAllowed = 0;
                }
                loadPlaylist(maxAgeAllowed);
            } else {
                // Create a Playlist from the default list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, which lets a list built here match one
                // built during a refresh.
                expander.id = "Audio568680/playlist_1008662_763603_568680";
                // We need to expand the playlist from the embedded arrays
                expander.expandState = Playlist.PlaylistExpander.ExpandState.DEFAULT;
                Resources res = getResources();
                // Set the track data arrays for the list we will build
                expander.setTracks(
                    res.getStringArray(R.array.Audio568680_track_files),
                    res.getStringArray(R.array.Audio568680_track_titles),
                    res.getStringArray(R.array.Audio568680_track_descriptions),
                    res.getStringArray(R.array.Audio568680_track_types));
                // Load the file data automatically
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Retrieve play modes from the app settings or the service, or the defaults SEQUENTIAL and OFF
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = this.getClass().getName();
                // Build the playlist
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // We are currently loading, refresh the menu if we were doing it before
            if (savedInstanceState == null) {
                // Starting up new, check if the service is already loading a playlist
                this.playlistExpandable = Playlist.hasSaved(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            // See if it's refreshing also
            if (Audio568680_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Set stream volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Update ad space with pre-loaded ads on the first run
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get rotation so we can compare for changes in rotation for ad
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded for later comparison when the ad layout is updated after a
            // turn.
            lastRotation = display.getRotation();
        }
        // Theme the controls with the toolbar colors
        applyColorTheme(-1);
    }

    /**
     * Handler for onSaveInstanceState() calls to preserve in-progress data
     * @param savedInstanceState The instance state object provided by the OS
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the superclass handler
        super.onSaveInstanceState(savedInstanceState);
        // If we're currently waiting for track info, store the item so we can possibly reconnect to the task later
        if (this.pendingTrackItem != null) {
            // Only a non-null item is stored, and onCreate treats a restored item as a query still
            // in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // Store the last URL that returned an error
        savedInstanceState.putString("LastBad7Html", this.lastErrorUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the dialog view exists; otherwise the last saved
        // value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the current scroll position
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Save the track info values
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // If we're downloading, include a progress indicator
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Called when context menu is opened
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Make sure we have a track for the position selected
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Add menu item to get track info
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add menu item to set a ringtone for this track
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // Add menu item to set a notification sound
            if (this.notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            // Add menu item to set an alarm sound
            if (this.alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Add menu item to share the track
            if (this.shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // Add menu items to play the track and to control it while the service is on it
                menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
                if (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isIndexCurrent(index)) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Add menu items to download a track, cancel its download or delete its file
                boolean cached = this.audioCacheService != null && this.audioCacheService.hasFile(audioItem.url);
                CacheItem.CacheState cacheState = this.audioCacheService != null && this.audioCacheService.currentMap != null
                    ? this.audioCacheService.currentMap.getState(audioItem.url) : CacheItem.CacheState.NONE;
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                if (audioItem.isCacheable() && !audioItem.source.isLive() && !cached && !downloading
                    && ConnectivityCheck.isConnected()) {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (cached && ConnectivityCheck.isConnected()) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                }
            }
        }
    }

    /**
     * Returns the title of the activity for the purpose of analytics
     * @return The activity title for the purpose of analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568680_activity_title);
    }

    /**
     * Returns the type of activity for analytics tracking
     * @return Type of activity for analytics tracking
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Indicates whether this activity takes care of its own window color
     * @return False, this activity does not handle its own window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of class names of reachable parent activities for the purpose of navigation
     * @return An array of class names of reachable parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Getter to indicate if this is a detail activity that shows information for only one item in an associated
     * list.
     * @return If this is a detail activity that shows information for only one item in an associated list true is
     * returned, otherwise false is returned
     */
    @Override
    protected boolean isDetailActivity() {
        // Indicate if this is a detail activity
        return false;
    }

    /**
     * Returns true if this activity can be reached through system navigation.
     * @return True if this activity can be reached through system navigation
     */
    @Override
    protected boolean isParentReachable() {
        // "material" is the navigation style key handed to the shared helper.
        return sNavHelper.isParentReachable(this, "material");
    }

    /**
     * Getter to indicate if this activity should display a toolbar.
     * @return True if this activity should display a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handler for the response to a previous call to startActivityForResult()
     * @param requestCode Request code that was sent with the request
     * @param resultCode Result code returned by the subactivity
     * @param resultIntent Parameter bundle returned by the subactivity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // See if we requested WRITE_SETTINGS permission
        if (requestCode == 50) {
            // Check for permission after returning
            if (this.canWriteSettings()) {
                // We have permission now, post-WRITE_SETTINGS pending request?
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    // Pick up where we left off
                    this.setToneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                // Permission denied, stop any pending request
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        // Call the superclass so other request codes get processed properly
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Handler for the event a back key press is detected
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click event handler
     * @param view The view that was clicked on
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Set the local playlist in case it changed
                    this.audioService.setPlaylist(this.playlist);
                    // Our list is pushed to the service before each play so it plays what the
                    // screen shows.
                    this.audioService.startTrack = 0;
                    // Send an intent with extras to indicate which track to play
                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                    int initialTrack = 0;
                    if (this.playlist != null) {
                        // Use the playlist index as the default
                        initialTrack = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TRACK_INDEX", initialTrack);
                    // We are playing an audio item as opposed to a video item
                    playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseAudioIntent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                    this.startService(pauseAudioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list the service moves tracks; otherwise only the local
                // index moves and the list is redrawn.
                if (this.isPlayingCurrentPlaylist()) {
                    // Tell the service to move to the previous track
                    Intent prevTrackIntent = new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass());
                    this.startService(prevTrackIntent);
                } else {
                    // Move within the non-active playlist
                    if (this.playlist != null) {
                        // Move our current index back one
                        this.playlist.previous();
                        // Inform the adapter
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    // Tell the service to move to the next track
                    Intent nextTrackIntent = new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass());
                    this.startService(nextTrackIntent);
                } else if (this.playlist != null) {
                    // Skip to the next track in the playlist
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // If shuffle is off, try to set it to shuffle
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set the shuffle more to sequential
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle repeat modes
                // Get the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handler for the event a context menu item is clicked
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get the item ID, which is the track index
        int index = menuItem.getItemId();
        // Items with id -1 carry no track index and go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent activityIntent = null;
        // Determine which menu was clicked on
        switch (menuItem.getGroupId()) {
            case 6: {
                // Show track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Both branches do the same thing; onPrepareDialog for dialog 3 chooses
                        // the live or file metadata path.
                        if (audioItem.source.isLive()) {
                            // Get shoutcast track info
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        } else {
                            // Get MP3 track info for asset files in the app or files in the download cache
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                }
                break;
            }
            case 1: {
                // Check if setting ringtones is enabled
                if (ringtoneEnabled) {
                    // Tones need WRITE_SETTINGS first; without it the request is stored and the
                    // system screen is offered.
                    if (this.canWriteSettings()) {
                        this.setToneWithPermission(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Check if setting notifications is enabled
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setToneWithPermission(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Check if setting alarm sounds is enabled
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setToneWithPermission(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Indicate that we are sharing
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String currentTrackTitle = describeTrack(audioItem);
                            // describeTrack always wraps the text in the listening_to string, so
                            // this empty check depends on that string.
                            if (currentTrackTitle.length() == 0) {
                                // Use the activity title instead
                                String activityTitle = ActivityNames.getTitle(this, activityIndex);
                                currentTrackTitle = getString(R.string.listening_to, activityTitle);
                            }
                            activityIntent = new Intent(Intent.ACTION_SEND);
                            // Set the MIME type to plain text
                            activityIntent.setType("text/plain");
                            // Add the current track as the data
                            activityIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                        } else {
                            // No track for the index passed in the event
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (activityIntent != null) {
                        // Start the share activity
                        startActivity(activityIntent);
                    }
                }
                break;
            }
            case 11: {
                // Cache this file and play immediately after download completes
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.source.isLive())) {
                        Intent startIntent;
                        // Request code for the pending intent that starts playing
                        int requestCode = IdGenerator.next();
                        String displayTitle = audioItem.title;
                        // Create an intent to start playing the track
                        Intent playIntent = new Intent("com.zenmevik.yehrishtakehlatahai.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TRACK_INDEX", index);
                        // We are playing an audio item as opposed to a video item
                        playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYER_TYPE", 0);
                        // If we have a playlist id we need to send it in the intent
                        if (this.playlist != null) {
                            playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYLIST_ID",
                                this.playlist.id);
                        }
                        // Add the PlaylistManager commands for this class
                        playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio568680_PlaylistManager.getActionPrefix());
                        // If we have a title send it so it doesn't have to be already loaded
                        if (displayTitle != null && !displayTitle.isEmpty()) {
                            playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TITLE", displayTitle);
                        }
                        // Send the intent that loads the playlist in case it is not in memory when playing starts
                        Intent playlistLoadIntent = Audio568680_PlaylistManager.createLoadIntent(this,
                            "Audio568680_playlist.json");
                        PendingIntent listIntent = PendingIntent.getService(this, IdGenerator.next(),
                            playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYLIST_LOAD_INTENT",
                            listIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // Start the download service so it can cache the track
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true,
                                    playPendingIntent);
                            } else {
                                // Send the request to the service
                                startIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI",
                                    audioItem.url);
                                startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(startIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Cache this file
                if (this.playlist != null) {
                    // Get the file URL
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.source.isLive())) {
                        // Start downloading the file
                        Intent startIntent;
                        if (this.audioCacheService != null) {
                            // Unlike group 11 this only queues the file and asks for no playback
                            // afterwards.
                            this.audioCacheService.queueDownload(audioItem.url);
                        } else {
                            startIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI",
                                audioItem.url);
                            startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Stop downloading this file
                if (this.playlist != null && this.audioCacheService != null) {
                    // Get the file URL
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = this.audioCacheService;
                        String uri = audioItem.url;
                        if (service.currentMap != null && uri != null && uri.length() > 0) {
                            // Only queued or running downloads can be cancelled
                            CacheItem.CacheState state = service.currentMap.getState(uri);
                            // Only queued or running downloads are cancelled; other states are
                            // left alone.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                    "com.zenmevik.yehrishtakehlatahai.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", uri);
                                // The timestamp and cache filename go with the cancel so the
                                // downloader can tell which request and map it refers to.
                                cancelIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                // Start the selected track asynchronously
                this.playTrack(index);
                break;
            }
            case 16: {
                // Pause the track if it is playing
                boolean tracksMatch = false;
                if (this.audioService != null && this.playlist != null) {
                    // See if the playlist matches first
                    tracksMatch = this.playlist.matches(this.audioService.getPlaylist());
                    // Pause acts only when the service plays this list and the chosen index is its
                    // current track.
                    if (tracksMatch) {
                        // See if the track matches
                        tracksMatch = this.playlist.isIndexCurrent(index);
                    }
                }
                if (tracksMatch) {
                    this.audioService.startTrack = 0;
                    //does the service want to start automatically?
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop the track if it is playing
                boolean tracksMatch = false;
                if (this.audioService != null && this.playlist != null) {
                    // See if the playlist matches first
                    tracksMatch = this.playlist.matches(this.audioService.getPlaylist());
                    if (tracksMatch) {
                        // See if the track matches
                        tracksMatch = this.playlist.isIndexCurrent(index);
                    }
                }
                if (tracksMatch) {
                    this.audioService.startTrack = 0;
                    //does the service want to start automatically?
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewind the track if it is playing or if it is paused
                if (this.audioService != null && this.playlist != null) {
                    // See if the playlist matches first
                    boolean tracksMatch = this.playlist.matches(this.audioService.getPlaylist());
                    if (tracksMatch) {
                        // See if the track matches
                        tracksMatch = this.playlist.isIndexCurrent(index);
                    }
                    // A matching track is seeked to 0 with auto-play off; the stored cache
                    // progress is reset too.
                    if (tracksMatch) {
                        // Stop the track from playing after seeking to 0
                        this.audioService.startTrack = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        tracksMatch = true;
                    } else if (this.audioCacheService != null) {
                        // Just set the file progress back to 0
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        tracksMatch = true;
                    }
                    if (tracksMatch) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the local cache file
                if (this.playlist != null) {
                    // Get the file URL
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            // Delete the file
                            this.audioCacheService.deleteFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI",
                                audioItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group returns true, even when its checks failed and nothing happened.
        return true;
    }

    /**
     * Indicates that the UI needs to be configured after a call to onCreate() or after an orientation change
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar colors to the music controls.
     * @param primaryColor The color for the background of the music controls, -1 if none
     * @param textColor The color to use for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // See if we are using a custom toolbar color
        if (primaryColor != -1) {
            // Save the toolbar color
            this.toolbarColor = primaryColor;
            // Set the background color of the music controls layout
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Apply the theme
        this.applyColorTheme(textColor);
    }

    /**
     * Nothing to do when the user leaves the activity
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when a delayed ad load is requested
     */
    @Override
    public void onDelayedAdLoad() {
        // Call the superclass handler
        super.onDelayedAdLoad();
        // Load the content ad
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the track info dialog and the progress dialog shown while getting track info
     * @param id Identifier for the dialog
     * @return The dialog created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the info gathered by showTrackInfo; both closing paths clear
            // showingTrackInfo so a rotation won't reopen it.
            case 2: {
                // Track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio568680.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio568680.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // Dialog 3 is the wait dialog; cancelling it stops the task and drops the pending item
            // so a late result is ignored.
            case 3: {
                // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop getting the track info
                        if (Audio568680.this.trackInfoTask != null) {
                            Audio568680.this.trackInfoTask.cancel(true);
                            Audio568680.this.trackInfoTask = null;
                            Audio568680.this.pendingTrackItem = null;
                            // removeDialog, unlike dismiss, discards the dialog so the next
                            // showDialog(3) builds it again.
                            Audio568680.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Called when about to show a dialog. Fills in the track info dialog or starts getting the track info.
     * @param id Identifier for the dialog
     * @param dialog Dialog to be prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Let the superclass do its processing first
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Initialize the title and description using the new layout
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Check for a missing title
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                // Add the artist
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: heading, divider and text show only for a
                // non-empty value and are GONE otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    // We have an artist, show it
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // We have no artist, hide it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Add the album
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    // We have an album, show it
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // We have no album, hide it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Add the year
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    // We have a year, show it
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // We have no year, hide it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Add the Shoutcast metadata
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    // We have metadata, show it
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // We have no metadata, hide it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // Add the description
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    // We have a description, show it
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would use the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio568680.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // We have no description, hide it
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // If we have a pending item, start getting its info
            if (this.pendingTrackItem != null) {
                // Check if this is an ICY item
                if (this.pendingTrackItem.source.isLive()) {
                    // Check if we should start new at the new location
                    if (!this.isNewLocation(this.pendingTrackItem.url)) {
                        // Same URL, we don't need any additional metadata
                        this.showTrackInfo(this.pendingTrackItem, TrackMetadata.empty());
                    } else {
                        // Track metadata has changed
                        TrackInfoInterface trackInfo = new TrackInfoInterface() {
                            @Override
                            public void onTrackInfoReady(AudioItem item, TrackMetadata trackMetadata) {
                                // Make sure we are still retrieving the item we were asked to retrieve
                                if (Audio568680.this.pendingTrackItem == item) {
                                    // Stop showing the progress dialog
                                    Audio568680.this.removeDialog(3);
                                    // Empty or null metadata still opens the dialog with the
                                    // item's own title.
                                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                                        // Show the track info
                                        Audio568680.this.showTrackInfo(item, trackMetadata);
                                    } else {
                                        // The metadata cannot be obtained but we can still show the track title
                                        Audio568680.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                }
                            }
                        };
                        // Create a track info getter
                        MetadataFetchTask getter = new MetadataFetchTask(trackInfo, this.pendingTrackItem);
                        // Save the async task so we can cancel it if the user cancels the dialog
                        this.trackInfoTask = getter;
                        // Execute the task
                        getter.execute(this.pendingTrackItem.url);
                    }
                } else {
                    // Start a task to get MP3 metadata
                    final AudioItem keepItem = this.pendingTrackItem;
                    TrackInfoInterface trackInfo = new TrackInfoInterface() {
                        @Override
                        public void onTrackInfoReady(AudioItem item, TrackMetadata trackMetadata) {
                            // Make sure we are still retrieving the item we were asked to retrieve
                            if (Audio568680.this.pendingTrackItem == item) {
                                // Stop showing the progress dialog
                                Audio568680.this.removeDialog(3);
                                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                                    // Show the track info
                                    Audio568680.this.showTrackInfo(item, trackMetadata);
                                } else {
                                    // The metadata cannot be obtained but we can still show the track title
                                    Audio568680.this.showTrackInfo(item, TrackMetadata.empty());
                                }
                            }
                        }
                    };
                    // See if the file is an asset file
                    if (this.pendingTrackItem.isAsset()) {
                        // Create an asset getter
                        AssetLoadTask getter = new AssetLoadTask(trackInfo, this.pendingTrackItem);
                        // Save the async task so we can cancel it if the user cancels the dialog
                        this.trackInfoTask = getter;
                        // Execute the task
                        try {
                            String uriPath = this.pendingTrackItem.url;
                            // Prepend the playlist folder if there is one; after a turn the saved
                            // list may still be loading, and then there is no folder to prepend
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set; e.g.
                            // folder "music" and file "a.mp3" opens "music/a.mp3".
                            if (playlistFolder != null && !playlistFolder.equals("")) {
                                uriPath = playlistFolder + "/" + uriPath;
                            }
                            AssetFileDescriptor assetFileDescriptor;
                            assetFileDescriptor = getAssets().openFd(uriPath);
                            getter.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stop the progress dialog and show the track data we have on hand
                                        Audio568680.this.removeDialog(3);
                                        Audio568680.this.showTrackInfo(keepItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Create a track info getter
                        CacheLoadTask getter = new CacheLoadTask(trackInfo, this.pendingTrackItem);
                        // Save the async task so we can cancel it if the user cancels the dialog
                        this.trackInfoTask = getter;
                        // Execute the task
                        getter.execute(this.pendingTrackItem.url);
                    }
                }
            } else {
                // No pending item, dismiss the dialog
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stop showing the progress dialog
                            Audio568680.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     * @return True for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show or remove the share action
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Check if we need a refresh menu item
        if (this.needRefreshAction) {
            // Save the refresh item
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // See if we need to start a progress indicator
            if (this.refreshProgressActive) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            // Remove the refresh menu item because we don't need it
            menu.removeItem(R.id.refresh);
        }
        // Call the superclass to finish creating the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes
     * @param menu The options menu
     * @return True for the menu to be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item for the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // Check the item for the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels the pending track info task and releases the service
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            // Clear the reference to null so it'll be eligible for garbage collection
            this.trackInfoTask = null;
        }
        // Clearing the item lets a callback that lands after destruction fail its identity check.
        this.pendingTrackItem = null;
        // Release the service
        this.audioService = null;
        // Call the superclass
        super.onDestroy();
    }

    /**
     * Handler for menu item selection
     * @param menuItem The menu item that was selected
     * @return True if the menu click was processed, false if we want the base class to process it
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processedClick = true;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.goto_current_track) {
            // For non-shuffled lists we won't have a current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.stop) {
            // Stop the player
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                    this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can return to it.
            this.savePlaybackState();
            this.expandPlaylist();
        } else if (itemId == R.id.shuffle_mode_off) {
            // Set shuffle to off and sequential play mode
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Shuffle and repeat items return false on purpose so the base class can also see the
            // click.
            processedClick = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            // Set shuffle to on
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processedClick = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                // Set the repeat mode
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processedClick = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                // Set the repeat mode
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processedClick = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                // Set the repeat mode
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processedClick = false;
            }
        } else if (itemId == R.id.share) {
            // First get the current item
            String shareSubject = "";
            // A track playing in the service wins over the screen's list, because the service may
            // play another list.
            if (this.audioService != null && this.audioService.hasTrack()) {
                // Use the title of the track being played
                String trackTitle = this.audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                    shareSubject = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.showUri()) {
                    if (shareSubject.length() > 0) {
                        shareSubject += " ";
                    }
                    shareSubject += audioItem.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                // Get the track title
                shareSubject = describeTrack(this.playlist.getCurrentItem());
            }
            // If we don't have a subject, use the activity title
            if (shareSubject.length() == 0) {
                String activityTitle = ActivityNames.getTitle(this, activityIndex);
                shareSubject = getString(R.string.listening_to, activityTitle);
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            // Set the MIME type to plain text
            share.setType("text/plain");
            // Add the current track as the data
            share.putExtra(Intent.EXTRA_TEXT, shareSubject);
            startActivity(share);
        } else {
            processedClick = false;
        }
        // An unhandled item returns the base class result and a handled one returns true.
        if (!processedClick) {
            if (super.onOptionsItemSelected(menuItem)) {
                // We processed the click, all done
            } else {
                // The base class did not process the click
                return false;
            }
        }
        return true;
    }

    /**
     * Handler for onPause() event signifying this Activity is no longer visible.
     * Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position and playback state
        this.savePlaybackState();
        // Clear the retained instance flag
        this.retainingInstance = false;
    }

    /**
     * Handler for the result of a permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the tone types passed as the permission request code by
            // setToneWithPermission.
            case 1: {
                // If the permission was granted, proceed with the operation we ran into a problem with
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setToneForItem(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If the permission was granted, proceed with the operation we ran into a problem with
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setToneForItem(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If the permission was granted, proceed with the operation we ran into a problem with
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setToneForItem(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Let the superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the pending request
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Handler called when restarting this activity. Reloads or expands an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // See if we have an expandable playlist
        if (this.playlistExpandable) {
            // Refresh the ad banner now that we know we're in the foreground
            AdBanner.refresh();
            // Check the state of PlaylistManager
            PlaylistManagerStatus playlistStatus = Audio568680_PlaylistManager.readStatus(this);
            // An expanded list is rebuilt from resources; a saved one is read again if it is at
            // most a day old.
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                // Expand the list
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                // Load the list asynchronously
                // Setting max age to one day
                long maxAgeDays = 1;
                // 86400 times 1000 times 1 gives 86,400,000 ms.
                this.loadPlaylist(86400 * 1000 * maxAgeDays);
            }
        }
    }

    /**
     * Handler for restoring state from onRestoreInstanceState() instead of onCreate().  This is called after
     * onStart() instead of before as in onCreate()
     * @param savedInstanceState The instance state object
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handler for the onResume() event
     */
    @Override
    protected void onResume() {
        // Call the superclass
        super.onResume();
    }

    /**
     * Returns data to save for future instances of the Activity. Called by the OS before the Activity is destroyed.
     * @return Returns an object containing parameter to save for future instances of the Activity
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag to indicate an Activity replacement
        retainingInstance = true;
        // Call the superclass
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handler for the onStart() event. Binds to the player service and registers the receivers.
     */
    @Override
    protected void onStart() {
        // Call the superclass
        super.onStart();
        // Get the player type
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the player service to monitor and control playback
        if (!serviceBound) {
            // Only request a bind once for the service
            if (!bindRequested) {
                // bindRequested blocks a second bind while the first is pending; onStop clears it
                // with serviceBound.
                bindRequested = true;
                // Bind the service to this activity
                Intent intent = new Intent("com.zenmevik.yehrishtakehlatahai.audio.action.START",
                    null, this, AudioService.class);
                intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PLAYER_TYPE", 0);
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Connect to the cache service to download files and follow their cache states
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCache.action.START",
                null, this, AudioCacheService.class);
            // Started as well as bound, so that a download still running when the activity stops
            // ends in the service
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Create an audio server broadcast receiver
        if (audioReceiver == null) {
            final IntentFilter audioStateFilter =
                new IntentFilter("com.zenmevik.yehrishtakehlatahai.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.zenmevik.yehrishtakehlatahai.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.zenmevik.yehrishtakehlatahai.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.zenmevik.yehrishtakehlatahai.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.zenmevik.yehrishtakehlatahai.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a receiver
            audioReceiver = new AudioServiceReceiver();
            // Register the receiver to receive messages
            if (audioReceiver != null) {
                // Receivers go through the local broadcast manager, so only broadcasts inside this
                // app arrive; onStop unregisters them.
                this.broadcastManager.registerReceiver(audioReceiver, audioStateFilter);
            }
        }
        // Create a receiver that will get ringtone set status
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter(
                "com.zenmevik.yehrishtakehlatahai.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a receiver
            this.ringtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver to receive messages
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Create a receiver that will get playlist manager status
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter;
            playlistFilter = new IntentFilter(
                "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiate a receiver
            this.playlistReceiver = new PlaylistManagerReceiver();
            // Register the receiver to receive messages
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Create a receiver that will get the cache file status
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter(
                "com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Update the UI in case we're showing the playlist
        this.updatePlaybackUi();
    }

    /**
     * Handler for the onStop() event.  We stop receiving updates from the player service and unbind from it.
     */
    @Override
    protected void onStop() {
        // Call the superclass
        super.onStop();
        // Save an expandable list unless it is already being saved
        if (this.playlistExpandable && !Audio568680_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancel cache syncing if it is running
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Disconnect from the player service if we're bound to it or a bind is still pending
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Disconnect from the cache service and drop its listener
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            if (audioCacheService != null) {
                audioCacheService.clientListener = null;
            }
            cacheListener = null;
        }
        // Disconnect our audio service receiver
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }
        // Disconnect our ringtone service receiver
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Disconnect our playlist service receiver
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Disconnect our cache service receiver
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Null out the TrackTitle TextView
        this.trackTitleView = null;
        // Null out the SeekBar
        this.seekBar = null;
        // Stop the refresh progress indicator
        this.hideRefreshAction();
    }

    /**
     * Sends an intent to PlaylistManager to save the current playlist
     */
    private void savePlaylist() {
        // Start PlayListManager to save the playlist
        Intent startIntent = new Intent("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.SAVE",
            null, this, Audio568680_PlaylistManager.class);
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME",
            "Audio568680_playlist.json");
        // Make sure the static reference to the list has the current list
        Audio568680_PlaylistManager.setLoadedPlaylist(this.playlist);
        // Send the save request
        startService(startIntent);
    }

    /**
     * Starts blinking the current time counter
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag stops a second post, which would make the counter blink twice as
            // fast.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Stops the time blinking because the time counter is visible again
     */
    private void stopBlinking() {
        // With no time view nothing is cancelled, and a posted blink may still run.
        if (blinkTimer != null && currentTimeView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            // Restore the visibility we removed to blink the TextView
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the SeekBar and the current time counter
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the title to share for the track
     * @param audioItem Audio item to describe
     * @return Title to share for the track
     */
    private String describeTrack(AudioItem audioItem) {
        String currentTrackTitle = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Get the track metadata
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrackTitle = trackTitle + " (";
                    if (hasArtist) {
                        currentTrackTitle += trackArtist;
                        if (hasAlbum) {
                            currentTrackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            currentTrackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        currentTrackTitle += trackAlbum;
                        if (hasYear) {
                            currentTrackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        currentTrackTitle += trackYear;
                    }
                    currentTrackTitle += ")";
                } else {
                    // No metadata, use the base title
                    currentTrackTitle = trackTitle;
                }
                // When showUri allows it, the URL is appended even after artist, album and year
                // details.
                if (audioItem.showUri()) {
                    // Add the URI
                    if (currentTrackTitle.length() > 0) {
                        currentTrackTitle += " ";
                    }
                    currentTrackTitle += audioItem.url;
                }
            } else {
                // Use the URI as the title
                String uriPath = audioItem.url;
                if (uriPath != null && uriPath.length() > 0) {
                    currentTrackTitle = audioItem.url;
                }
            }
        }
        // The result is always wrapped in listening_to, so even an item with no title or URL gives
        // non-empty text.
        return getString(R.string.listening_to, currentTrackTitle);
    }

    /**
     * Executes when the recycler view item is clicked
     * @param index Index of the item in the data set clicked on
     */
    @Override
    public void onItemClick(int index) {
        // Negative indices come from clicks outside any item and are ignored.
        if (index >= 0) {
            // Start playing immediately
            this.playTrack(index);
        }
        // Ignore clicks outside the list
    }

    /**
     * Starts PlaylistManager thread to load a saved playlist
     * @param maxAgeMillis Maximum age of file allowed to load. Use 0 to always import a recently updated view
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.LOAD",
            null, this, Audio568680_PlaylistManager.class);
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME",
            "Audio568680_playlist.json");
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Shows the track info from the pending item
     * @param audioItem Item with info to display
     * @param trackMetadata The metadata for the track
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        // The item is no longer pending
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                // Stop showing the progress dialog
                Audio568680.this.removeDialog(3);
                // Listener counts and bitrate are filled in only for non-empty metadata; artist,
                // album, year and description come from the item.
                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    // Show the track info
                    Audio568680.this.trackInfoTitle = audioItem.title;
                    if (trackMetadata.getSummary().length() > 0) {
                        // Show track description
                        Audio568680.this.trackInfoTitle += newline + newline + trackMetadata.getSummary();
                    }
                    Audio568680.this.trackInfoShoutcast = "";
                    // Add online status
                    Audio568680.this.trackInfoShoutcast +=
                        getString(trackMetadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                    // Add a line ending
                    Audio568680.this.trackInfoShoutcast += newline;
                    // Add current listeners
                    Audio568680.this.trackInfoShoutcast +=
                        getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                            trackMetadata.uniqueListeners);
                    // Add a line ending
                    Audio568680.this.trackInfoShoutcast += newline;
                    // Add peak listeners
                    Audio568680.this.trackInfoShoutcast +=
                        getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                    // Add a line ending
                    Audio568680.this.trackInfoShoutcast += newline;
                    // Add max listeners
                    Audio568680.this.trackInfoShoutcast +=
                        getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                    // Add a line ending
                    Audio568680.this.trackInfoShoutcast += newline;
                    // Add bitrate
                    Audio568680.this.trackInfoShoutcast +=
                        getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                } else {
                    Audio568680.this.trackInfoTitle = audioItem.title;
                    Audio568680.this.trackInfoShoutcast = "";
                }
                Audio568680.this.trackInfoArtist = audioItem.artist;
                Audio568680.this.trackInfoAlbum = audioItem.album;
                Audio568680.this.trackInfoYear = audioItem.year;
                Audio568680.this.trackInfoDescription = audioItem.description;
                Audio568680.this.trackInfoScrollY = 0;
                Audio568680.this.showingTrackInfo = true;
                // Show the track info dialog box
                Audio568680.this.showDialog(2);
                // Test the current URL
                Audio568680.this.isNewLocation(audioItem.url);
            }
        };
        // Execute the runnable to show the track info dialog in the UI thread
        if (mainHandler != null) {
            mainHandler.post(updater);
        }
    }

    /**
     * Tests if the specified location differs from the location that last returned an error
     * @param uriString The URI string to test
     * @return True if the location is not the one that last returned an error
     */
    private boolean isNewLocation(String uriString) {
        boolean newLocation = false;
        if (uriString != null) {
            // A null URI always counts as not new.
            if (!uriString.equals(lastErrorUrl)) {
                newLocation = true;
            }
        }
        return newLocation;
    }

    /**
     * Indicates that we are starting a download by showing a progress indicator
     */
    private void showRefreshAction() {
        // Check if we can't show the refresh action yet
        if (this.refreshMenuItem != null) {
            // The support menu helper shows the item's progress state on the refresh icon.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressActive = false;
        } else {
            // The menu isn't ready yet, come back later
            this.refreshProgressActive = true;
        }
    }

    /**
     * Indicates that the download is complete by hiding the progress indicator
     */
    private void hideRefreshAction() {
        // Check if we can hide the refresh action icon
        if (this.refreshMenuItem != null) {
            // Stop the icon
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Sets a tone once the permission to write to the external storage is granted, requesting it if needed
     * @param code Request code of the tone type to set
     * @param index Track index to set
     */
    private void setToneWithPermission(int code, int index) {
        // Check for the proper permissions
        this.pendingRequestType = code;
        this.pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to external storage
            // Check if we SHOULD show a UI indicating why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Check with the user to see if they want to try to grant us permission
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Try again to get permission
                            ActivityCompat.requestPermissions(Audio568680.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Stop the requested action
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        } else {
                            // Stop the requested action
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the requested action
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // Request permission to access the external storage
                // The callback method gets the result of the request
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }
        } else {
            // We have permission to write to external storage
            switch (code) {
                case 1: {
                    this.setToneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setToneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setToneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Reset the pending request
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the user to allow the app to modify the system settings
     * @param code Request code of the tone type to set
     * @param index Track index to set
     */
    private void requestWriteSettings(int code, int index) {
        this.pendingRequestType = code;
        this.pendingRequestTrack = index;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Open the system screen where the permission is granted
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:com.zenmevik.yehrishtakehlatahai"));
                    // The result returns through onActivityResult with code 50.
                    Audio568680.this.startActivityForResult(settingsIntent, 50);
                } else {
                    // Stop the requested action
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Stop the requested action
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Returns true if the app may modify the system settings
     * @return True if the app may modify the system settings
     */
    private boolean canWriteSettings() {
        // The write-settings check exists only from API 23; older versions grant it by install.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks if the device may have phone capabilities
     * @return False if the device reports it has no phone, otherwise true
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the device is assumed able to ring, so the option is kept.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if the service is playing the current playlist
     * @return True if the service's playlist matches the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Selects the track specified for setting as the ringtone
     * @param index Track index to set
     * @param code Ringtone type to set
     */
    private void setToneForItem(int index, int code) {
        // Make sure the external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            // Start the ringtone set service
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Check if this is a live feed
                    if (audioItem.source.isLive()) {
                        // We can't set a live feed as the ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(code)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone can't set a ringtone
                        if (!this.hasTelephony() && code == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // Set the file as the tone
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                            startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.RINGTONE_TYPE",
                                code);
                            // Start the SetRingtoneService
                            this.startService(startIntent);
                        }
                    }
                } else {
                    // No item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available, inform the user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getToneTypeName(code)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the shuffle mode indicator
     * @param shuffleMode Shuffle mode to apply to the indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Check the shuffle mode
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Set the appropriate image
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    // Set the color for this state of the indicator
                    color = activeColor;
                    break;
                }
                default: {
                    // Set the appropriate image
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Set the color for this state of the indicator
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // Show the shuffle indicator in the active or inactive color
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode
     * @param mode The new shuffle mode
     * @param notify Toast notification to display to the user on the new shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notify) {
        // Set the shuffle mode in the local playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the list
                this.playlist.shuffle();
            }
        }
        // Set the shuffle mode in the current audio playlist
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // See if we're shuffling
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Synchronize shuffle orders
                boolean matchingShuffles = true;
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    // Check the lists
                    if (audioPlaylist.items == null || audioPlaylist.items.size() == 0 ||
                        this.playlist.shuffleOrder.size() == audioPlaylist.items.size()) {
                        // Duplicate the playlist shuffle order
                        audioPlaylist.shuffleOrder = new ArrayList<Integer>(this.playlist.shuffleOrder);
                    } else {
                        matchingShuffles = false;
                    }
                } else {
                    matchingShuffles = false;
                }
                // Shuffle the current playing playlist if we weren't able to copy the playlist's shuffle order
                if (!matchingShuffles) {
                    // Without a usable local order the service list shuffles itself, and the two
                    // orders will differ.
                    audioPlaylist.shuffle();
                }
            }
        }
        // Update the UI to match the change
        this.updateShuffleIndicator(mode);
        // Save the shuffle mode to preferences
        SharedPreferences sp = this.getAppPreferences();
        if (sp != null) {
            // Get the preferences editor so we can change preferences
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Save the shuffle mode
                spe.putString(Audio568680.PLAYLIST_MODE_PREF, mode.name());
                // commit writes at once, so the next getShuffleMode call sees the new value.
                spe.commit();
            }
        }
        // Show a toast if requested
        if (notify != null && notify.length() > 0) {
            this.showToast(notify);
        }
    }

    /**
     * Updates the repeat mode indicator
     * @param repeatMode Repeat mode to apply to the indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // Check the repeat mode
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    // Show the off indicator
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    // Set the color for this state of the indicator
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    // Show the all indicator
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Set the color for this state of the indicator
                    color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    // The primary color set here is replaced by the SRC_IN filter after the
                    // switch, so all-tracks shows in the active color.
                    repeatView.setColorFilter(color);
                    color = activeColor;
                    break;
                }
                default: {
                    // Show the off indicator
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Set the color for this state of the indicator
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // Show the repeat indicator in the active or inactive color
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode
     * @param mode The new repeat mode
     * @param notify Toast notification to display to the user on the new repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notify) {
        // Set the repeat mode in the audio service so it takes effect immediately
        if (this.audioService != null) {
            // The service is updated first so the mode applies to the current track at once.
            this.audioService.setRepeatMode(mode);
        }
        // Set the repeat mode within the playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // Update the UI to match the change
        this.updateRepeatIndicator(mode);
        // Save the repeat mode to preferences
        SharedPreferences sp = this.getAppPreferences();
        if (sp != null) {
            // Get the preferences editor so we can change preferences
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Save the repeat mode
                spe.putString(Audio568680.REPEAT_MODE_PREF, mode.name());
                spe.commit();
            }
        }
        // Show a toast if requested
        if (notify != null && notify.length() > 0) {
            this.showToast(notify);
        }
    }

    /**
     * Displays a dialog with OK and Cancel buttons to confirm an action
     * @param message Message to display in the dialog
     * @param okCallback Callback routine if OK or Cancel was clicked
     * @param cancelCallback Callback routine if the dialog was cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // Create the builder
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
            .setMessage(message);
        // Set the OK and Cancel buttons, both handled by the same callback
        builder.setPositiveButton(android.R.string.ok, okCallback);
        // Both buttons share one listener, which tells them apart by the which value.
        builder.setNegativeButton(android.R.string.cancel, okCallback);
        // Set the cancel callback
        builder.setOnCancelListener(cancelCallback);
        // Create the dialog
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows either the play or the pause button
     * @param playing True if playing, in which case the pause button is shown if this playlist is being played
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Make sure it is something that we're playing
        if (!this.isPlayingCurrentPlaylist()) {
            // It isn't the same list so we want to show the play button
            playing = false;
        }
        // Save the play button if we don't already have it
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Hide or unhide the button
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Save the pause button if we don't already have it
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // Hide or unhide the button
        if (pauseButton != null) {
            if (playing) {
                // Show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a toast, reusing the same toast so the messages replace each other
     * @param message Message to be displayed in the toast
     */
    private void showToast(String message) {
        // Show a toast indicating the change in state
        if (message != null && message.length() > 0) {
            // Create the toast if we don't have one yet
            if (this.toast == null) {
                // One toast is reused so a new message replaces the old one instead of queueing.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                // Set the toast's text
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the color theme
     * @param textColor The color to use for the controls, -1 to take it from the toolbar theme
     */
    private void applyColorTheme(int textColor) {
        // Get the color theme
        int color;
        int colorId;
        if (textColor == -1) {
            // We need to get the color from the toolbar theme
            colorId = ThemeAttrs.getAttrRes(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute activeColor keeps its earlier value.
            if (colorId != 0) {
                // Get the primary theme color
                color = ThemeAttrs.getThemeColor(ThemeAttrs.getTheme(this, colorId));
                this.activeColor = color;
            }
        } else {
            // Use the passed-in color
            this.activeColor = textColor;
        }
        // The inactive color starts equal to the active one and becomes a tint only when a toolbar
        // theme exists.
        this.inactiveColor = this.activeColor;
        // Get the toolbar theme
        colorId = ThemeAttrs.getAttrRes(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            this.inactiveColor = ThemeAttrs.getThemeTint(ThemeAttrs.getTheme(this, colorId),
                this.activeColor);
        }
        // Initialize the controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Returns the SharedPreferences object for the app
     * @return The SharedPreferences object for the app
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(Audio568680.PREFS_STRING, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved playlist repeat mode if it can be retrieved, otherwise uses the current playlist's
     * or audio service's mode, or otherwise uses OFF as a default value.
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Use the repeat mode preference as the default
        SharedPreferences sp = this.getAppPreferences();
        if (sp != null) {
            // valueOf throws on a stored name that is not a mode, and a stored preference always
            // wins, so the fallbacks below run only without preferences.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(Audio568680.REPEAT_MODE_PREF,
                Playlist.RepeatMode.OFF.name()));
        }
        // See if we got a repeat mode yet
        if (repeatMode == null) {
            // Get the playlist's stored mode
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                // Get the audio service's mode
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    // Initialize the playlist repeat mode just to have something
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved playlist shuffle mode if it can be retrieved, otherwise defaults to no shuffling
     * @return The current playlist shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Use app preferences for the app scope
        SharedPreferences sp = this.getAppPreferences();
        if (sp != null) {
            // valueOf throws on a stored name that is not a mode; the playlist and service
            // fallbacks run only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(Audio568680.PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // See if we got a shuffle mode yet
        if (shuffleMode == null) {
            // Get the playlist's stored mode
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                // Get the audio service's mode
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    // Initialize the playlist mode just to have something
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and the playback state
     */
    private void savePlaybackState() {
        int index;
        if (this.layoutManager != null) {
            // Get the first fully visible item
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no item is fully visible the saved position falls back to the top.
            if (index == RecyclerView.NO_POSITION) {
                // Wasn't able to get the index
                index = 0;
            }
            // Save the UI state
            SharedPreferences settings;
            // getPreferences belongs to this activity, separate from the PREFS_STRING app
            // preferences holding the play modes.
            settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save the scroll index
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // Save the playlist state
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the specified track from the currently specified playlist
     * @param index Track index to play
     */
    private void playTrack(int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            // Set the playlist's track index
            this.playlist.setCurrentIndex(index);
        }
        // Get the track from the adapter's playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            // The item comes from the adapter's list, which can differ from this.playlist before
            // setPlaylist catches up.
            audioItem = adapter.playlist.getItem(index);
        }
        // Check if we found a valid item and can play it yet
        if (audioItem != null && this.audioService != null) {
            // Set the local playlist in case it changed
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startTrack = 0;
            this.audioService.setAutoPlay(false);
            // Send an intent with an extra to indicate which track to play
            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                null, this, this.audioService.getClass());
            playIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Null out the track title view so the title gets updated
            this.trackTitleView = null;
            // Bind to the service if we need to
            if (!serviceBound) {
                // Request a new bind
                bindRequested = true;
                // The play intent doubles as the bind intent when the service was not bound.
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI to use the track that is going to be played
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the track the service is on
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // See if the current playlist is the same as the service's playlist
                Playlist current = this.playlist;
                boolean same = true;
                // Equal field values count as the same list even when the objects differ.
                if (current != servicePlaylist) {
                    if (current == null
                        || !Objects.equals(servicePlaylist.owner, current.owner)
                        || !Objects.equals(servicePlaylist.id, current.id)
                        || !Objects.equals(servicePlaylist.loadMode, current.loadMode)
                        || !Objects.equals(servicePlaylist.folder, current.folder)
                        || !Objects.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                        || !Objects.equals(servicePlaylist.currentIndex, current.currentIndex)
                        || !Objects.equals(servicePlaylist.repeatMode, current.repeatMode)
                        || !Objects.equals(servicePlaylist.expandState, current.expandState)
                        || !Objects.equals(servicePlaylist.items, current.items)
                        || !Objects.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                }
                if (!same) {
                    // A different list the service plays is replaced only if it matches the new
                    // one; otherwise the service keeps its list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item playing;
                    // otherwise the item is searched by equality, then by URL ignoring case.
                    if (index == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            // Fall back to comparing the URLs
                            String url = currentItem.url;
                            if (index == -1 && url != null) {
                                for (int i = 0; i < size; i++) {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // If the playing item is not found the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playing or paused
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startTrack = 0;
        }
    }

    /**
     * Updates the UI if the playlist matches
     */
    private void updatePlaybackUi() {
        // Get the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (this.audioService == null || (!this.isPlayingCurrentPlaylist())) {
            // We aren't displaying a playlist, reset the seekbar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // Hide the pause button and show the play button by default
            this.updatePlayPauseButtons(false);
            // Reset the time counters
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            // Show "No Track" rather than a track description
            setTrackTitle(getString(R.string.no_track));
            // Stop flashing the time
            this.stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                // Ask the adapter to update its data in case the status of one the items has changed
                adapter.notifyDataSetChanged();
            }
        } else {
            // We are playing the playlist in our UI
            // Enable the SeekBar in case we last had an inactive track
            seekBar.setEnabled(true);
            // Make sure the audio service has a track
            if (this.audioService.hasTrack()) {
                // Initialize the progress bar to the duration of the track
                seekBar.setMax(audioService.getDuration());
                // Update the track title
                if (this.trackTitleView == null || this.statusText == null ||
                    (this.statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                // Update the progress bar if we have a new value
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    // Update the SeekBar
                    seekBar.setProgress(currentPosition);
                    this.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // Start the SeekBar at 0
                    seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                currentPosition = audioService.getDuration();
                if (currentPosition != -1) {
                    this.setTotalTime(TimeFormatter.format(currentPosition));
                } else {
                    this.setTotalTime("0:00");
                }
                // See if we're playing this list
                if (this.audioService.isPlaying()) {
                    // Start a timer to update the seekbar in a second
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Start the SeekBar at 0
                seekBar.setProgress(0);
            }
            // Set a seek bar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do when the user starts moving the thumb
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Check if the change by the user
                    if (fromUser) {
                        // Check if the audio service is available
                        if (audioService != null) {
                            // If we are already playing the playlist, try to seek there now
                            if (Audio568680.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update the current time indicator
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do when the user stops moving the thumb
                }
            });
            // Update the pause/play button to the correct state
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sets the current time in the UI
     * @param currentTime The current time string
     */
    private void setCurrentTime(String currentTime) {
        // Initialize currentTimeView if we have not already done so
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        // Update the view's value
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the total time in the UI
     * @param totalTime The total time string
     */
    private void setTotalTime(String totalTime) {
        // Initialize totalTimeView if we have not already done so
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        // Update the view's value
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /*
     * Expands the playlist, which may take a while for large lists
     */
    private void expandPlaylist() {
        // Expand the file list
        Intent startIntent = new Intent("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio568680_PlaylistManager.class);
        // Create an expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id matches the one in onCreate so expanded and built lists compare as the same
        // playlist.
        expander.id = "Audio568680/playlist_1008662_763603_568680";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Use the saved play modes
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Get the name of this class
        expander.owner = this.getClass().getName();
        // Create the playlist to pass
        Playlist playlist = expander.build();
        // The manager expands the list in its static slot, so it is set before the request is
        // sent.
        Audio568680_PlaylistManager.setLoadedPlaylist(playlist);
        // Set the source string arrays
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio568680_track_files);
        // Set the ID of the array resource with the track titles
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio568680_track_titles);
        // Set the ID of the array resource with the track descriptions
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio568680_track_descriptions);
        // Set the ID of the array resource with the track types
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio568680_track_types);
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.FILENAME",
            "Audio568680_playlist.json");
        // Saving after expanding lets a later start load the file instead of expanding again.
        startIntent.putExtra("com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        this.showRefreshAction();
    }

    /**
     * Updates the playlist in the RecyclerView adapter
     */
    private void refreshPlaylistView() {
        // Check if the recyclerView is ready
        if (recyclerView == null) {
            return;
        }
        // Update the view
        if (recyclerView.getAdapter() == null) {
            // Instantiate the adapter with the playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            // Update the adapter's playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Retrieve the last known scroll location
        SharedPreferences settings;
        // Activity-level preference
        settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int savedIndex = settings.getInt("listIndex", 0);
            // Set the scroll location from before
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Make sure we have an audio service
        if (this.playlist != null && this.audioService != null) {
            // See if we want to start playing the first track
            if (pendingAutoPlayTrack >= 0) {
                // See if the playlists match
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // Auto-play starts only when the service is starting, or paused on another list,
                // so a track it already plays here is not restarted.
                if (this.audioService.isStarting() || (this.audioService.isPaused() && (!matches))) {
                    // Start the selected track
                    this.playTrack(pendingAutoPlayTrack);
                }
                // The request is cleared even when playback was skipped, so it runs at most once.
                pendingAutoPlayTrack = -1;
            } else if (this.playFirstTrack) {
                // See if the playlists match
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStarting() || (this.audioService.isPaused() && (!matches))) {
                    // Start playing the first track
                    this.playTrack(0);
                }
            } else {
                // Don't change the current state of the player service
                return;
            }
            // Turn off the play first indicator
            this.playFirstTrack = false;
        }
    }

    /**
     * Returns a text description of the tone type
     * @param trackType Tone type for the description
     * @return A text description of the tone type
     */
    private String getToneTypeName(int trackType) {
        int stringId;
        switch (trackType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                // Only the three RingtoneManager types are valid; any other value is a programming
                // error.
                throw new IllegalArgumentException("Invalid type: " + trackType);
            }
        }
        return getString(stringId);
    }

    /**
     * Sets the track title
     * @param trackTitle The specified track title to set
     */
    private void setTrackTitle(String trackTitle) {
        // Save the status
        statusText = trackTitle;
        // Initialize the trackTitleView if we have not already done so
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // Update the view's value
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Receiver for the results of setting a tone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No action is taken for either result
            if (!"com.zenmevik.yehrishtakehlatahai.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenmevik.yehrishtakehlatahai.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for messages from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // The service only gets the loaded list if it has no list or the same list
                if (Audio568680.this.audioService == null || Audio568680.this.audioService.getPlaylist() != null
                    && !Audio568680.this.audioService.getPlaylist().matches(Audio568680.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio568680.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568680.this.getShuffleMode();
                Playlist loadedPlaylist = Audio568680_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio568680.this.playlist = loadedPlaylist;
                    Audio568680.this.playlist.repeatMode = repeatMode;
                    Audio568680.this.playlist.shuffleMode = shuffleMode;
                    // The local list is replaced before syncing so syncServicePlaylist compares
                    // the new list against the service's.
                    Audio568680.this.syncServicePlaylist(Audio568680.this.playlist);
                    Audio568680.this.refreshPlaylistView();
                    Audio568680.this.updateShuffleIndicator(Audio568680.this.getShuffleMode());
                    Audio568680.this.updateRepeatIndicator(Audio568680.this.getRepeatMode());
                    // Saving straight after loading refreshes the stored file and its age for the
                    // one-day check.
                    Audio568680.this.savePlaylist();
                    if (syncService) {
                        Audio568680.this.audioService.setPlaylist(Audio568680.this.playlist);
                        Audio568680.this.audioService.startTrack = 0;
                    }
                    Audio568680.this.updatePlaybackUi();
                    // Blink the time counter if the service is paused on this playlist
                    if (Audio568680.this.audioService != null && Audio568680.this.isPlayingCurrentPlaylist()
                        && Audio568680.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio568680.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Build the list from the resources instead
                Audio568680.this.expandPlaylist();
                return;
            }
            if ("com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // The service only gets the expanded list if it has no list or the same list
                if (Audio568680.this.audioService == null || Audio568680.this.audioService.getPlaylist() != null
                    && !Audio568680.this.audioService.getPlaylist().matches(Audio568680.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio568680.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568680.this.getShuffleMode();
                Playlist loadedPlaylist = Audio568680_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio568680.this.playlist = loadedPlaylist;
                    Audio568680.this.playlist.repeatMode = repeatMode;
                    Audio568680.this.playlist.shuffleMode = shuffleMode;
                    Audio568680.this.syncServicePlaylist(Audio568680.this.playlist);
                    Audio568680.this.refreshPlaylistView();
                    Audio568680.this.updateShuffleIndicator(Audio568680.this.getShuffleMode());
                    Audio568680.this.updateRepeatIndicator(Audio568680.this.getRepeatMode());
                    if (syncService) {
                        Audio568680.this.audioService.setPlaylist(Audio568680.this.playlist);
                        Audio568680.this.audioService.startTrack = 0;
                    }
                }
                // The spinner stops even when no list came back, so a failed expand does not spin
                // forever.
                Audio568680.this.hideRefreshAction();
                return;
            }
            // The SAVED test has no effect because only ERROR passes the second test.
            if (!"com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.zenmevik.yehrishtakehlatahai.Audio568680.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status = intent.getStringExtra(
                    "com.zenmevik.yehrishtakehlatahai.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The manager sends its own status names, all of which valueOf knows.
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop the refresh progress indicator
                            Audio568680.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for messages from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has loaded: synchronize the list's cache states with it and redraw the rows
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a task that synchronizes the list's cache states with the cache service
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Receiver for messages from the player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages about other playlists
            if (!Audio568680.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zenmevik.yehrishtakehlatahai.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.STATE");
                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio568680.this.audioService != null) {
                            Audio568680.this.setTrackTitle(Audio568680.this.audioService.getTrackTitle());
                        }
                        Audio568680.this.updatePlayPauseButtons(true);
                        Audio568680.this.stopBlinking();
                        if (Audio568680.this.seekBar != null) {
                            Audio568680.this.seekBar.setProgress(0);
                        }
                        Audio568680.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio568680.this.resetSeekBar();
                        Audio568680.this.updatePlayPauseButtons(false);
                        Audio568680.this.stopBlinking();
                        // On stop the title is blanked unless it already shows "No Track".
                        if (Audio568680.this.statusText != null
                            && !Audio568680.this.statusText.equals(Audio568680.this.getString(R.string.no_track))) {
                            Audio568680.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio568680.this.updatePlaybackUi();
                        Audio568680.this.updatePlayPauseButtons(true);
                        Audio568680.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio568680.this.updatePlayPauseButtons(false);
                        Audio568680.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio568680.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenmevik.yehrishtakehlatahai.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio568680.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.extra.SEEK_POSITION", 0);
                    Audio568680.this.seekBar.setProgress(position);
                    Audio568680.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zenmevik.yehrishtakehlatahai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.zenmevik.yehrishtakehlatahai.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the title if the player is stopped
                    if (Audio568680.this.audioService != null
                        && Audio568680.this.audioService.getState() == AudioService.PlayerState.Stopped
                        && Audio568680.this.statusText != null
                        && !Audio568680.this.statusText.equals(Audio568680.this.getString(R.string.no_track))) {
                        // A stopped player ignores new now-playing text and blanks the title
                        // instead.
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio568680.this.getString(R.string.no_track);
                }
                Audio568680.this.setTrackTitle(nowPlaying);
                return;
            }
            // The TRACK_CHANGED test has no effect because only ERROR passes the second test.
            if (!"com.zenmevik.yehrishtakehlatahai.broadcast.TRACK_CHANGED".equals(action)
                && "com.zenmevik.yehrishtakehlatahai.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.zenmevik.yehrishtakehlatahai.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio568680.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Task that synchronizes the cache states with the playlist and the player so the UI can be updated
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /** The activity reference. */
        Audio568680 activity;

        /**
         * Synchronizes the cache states
         * @param params Not used
         * @return True if any cache state changed
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // activity must be set before execute; the task does not assign it.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Get the media state so we don't try to update files on external storage that is not available
                String mediaState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = false;
                // Read-only storage still allows checking whether cached files exist.
                if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
                    externalStorageAvailable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState)) {
                    externalStorageAvailable = true;
                }
                // Check if we have connectivity we can allow for queue monitoring
                boolean connected = ConnectivityCheck.canDownload();
                int fileCount = 0;
                // Check if we can match files to the audio service
                if (this.activity.audioService != null) {
                    // Check if the audio service is playing the same content
                    AudioItem currentAudioItem;
                    // Tracks are marked playing, streaming or paused only when the service plays
                    // this same list.
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (matches) {
                        // Get the currently playing track
                        currentAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // No playing track
                        currentAudioItem = AudioItem.empty();
                    }
                    // Set up the state of each file
                    fileCount = this.activity.playlist.size();
                    for (int index = 0; index < fileCount; index++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        // Get the track from the playlist
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            // Check if we have a match to the current track
                            boolean uriMatches = false;
                            if (currentAudioItem != null && audioItem.url != null && currentAudioItem.url != null) {
                                // URLs are compared after normalize and without case, so small
                                // changes in form still match the playing track.
                                uriMatches = AudioItem.normalize(audioItem.url).equalsIgnoreCase(
                                    (AudioItem.normalize(currentAudioItem.url)));
                            }
                            // Check if we have a status indicator for this item
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // Locked items keep their state unless the file is gone, then they
                                // are marked not downloaded.
                                if (cacheItem.locked) {
                                    boolean fileIsCached = false;
                                    if (externalStorageAvailable) {
                                        // Check if the file is available on the file system
                                        fileIsCached = this.isCachedFile(this.activity, cacheItem.file);
                                    }
                                    // Check if the file is cached
                                    if (!fileIsCached) {
                                        // Mark the file as not cached
                                        this.activity.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the file exists as a local file
                                    boolean fileIsCached = false;
                                    if (externalStorageAvailable) {
                                        // Check if the file is available on the file system
                                        fileIsCached = this.isCachedFile(this.activity, cacheItem.file);
                                    }
                                    if (fileIsCached) {
                                        // Mark it as downloaded
                                        this.activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        // Set the state to not downloaded
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded item is marked changed even when confirmed, so
                                    // the list redraws on each sync.
                                    changed = true;
                                }
                                CacheItem.CacheState fileState = cacheItem.state;
                                if (connected && fileState == CacheItem.CacheState.QUEUED) {
                                    // Check if the item is cacheable
                                    if (audioItem.isCacheable() && (!audioItem.source.isLive())) {
                                        // Queue the file for download
                                        this.activity.audioCacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((fileState == CacheItem.CacheState.PLAYING ||
                                    fileState == CacheItem.CacheState.STREAMING) && (!matches || !uriMatches)) {
                                    // The file is not being played anymore
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Track the audio service status if we are playing this track
                            if (matches && uriMatches) {
                                // Check if the audio service is playing
                                if (this.activity.audioService.isPlaying()) {
                                    // If the audio player is playing the file it is STREAMING or PLAYING
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    // If the player is paused, set the state to paused
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check the file status only because we don't have a service to check for currently played items
                    fileCount = this.activity.playlist.size();
                    for (int index = 0; index < fileCount; index++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        // Get the track from the playlist
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            // Check if we have a status indicator for this item
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.locked) {
                                    boolean fileIsCached = false;
                                    if (externalStorageAvailable) {
                                        // Check if the file is available on the file system
                                        fileIsCached = this.isCachedFile(this.activity, cacheItem.file);
                                    }
                                    // Check if the file is cached
                                    if (!fileIsCached) {
                                        // Mark the file as not cached
                                        this.activity.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the file exists as a local file
                                    boolean fileIsCached = false;
                                    if (externalStorageAvailable) {
                                        // Check if the file is available on the file system
                                        fileIsCached = this.isCachedFile(this.activity, cacheItem.file);
                                    }
                                    if (fileIsCached) {
                                        // Mark it as downloaded
                                        this.activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        // Set the state to not downloaded
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Return the new boolean object with the status
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // No pending task since it was cancelled
        }

        /**
         * Returns true if the specified cached file exists
         * @param activity The activity with the cache service
         * @param filePath File path of the cached file
         * @return True if the specified cached file exists
         */
        private boolean isCachedFile(Audio568680 activity, String filePath) {
            boolean fileExists = false;
            if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
                // The stored path is mapped to a full path by the cache service before the file
                // check.
                File cachedFile = new File(activity.audioCacheService.getPath(filePath));
                fileExists = cachedFile.exists();
            }
            return fileExists;
        }

        /**
         * Updates the UI if the audio cache file state changed
         * @param status Boolean status indicating if the audio cache file state changed
         */
        @Override
        protected final void onPostExecute(Boolean status) {
            // The list is redrawn only when a state changed and the task was not cancelled.
            if (!this.isCancelled() && status.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Tell the adapter to update its view
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
