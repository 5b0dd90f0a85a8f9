/*
 * Manages a cache of downloaded audio keyed by URL, one AudioCacheMap per named cache file, by
 * starting loader, saver, downloader and updater services with intents and handling the local
 * broadcasts they send back. Maps live in a static registry by filename, and currentFile and
 * currentMap pick the one that API calls and start commands act on. Each started download holds
 * the foreground notification through activeCount and pendingDownloads until an end event releases
 * it, and at zero the map is saved if it changed. Status changes stamp lastChangeTime and are
 * rebroadcast. The receivers registered in onCreate must exist before commands arrive.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenmevik.yehrishtakehlatahai.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the CacheBinder from onBind and call the public final
 * AudioCacheApi methods directly, while started intents reach the same methods through
 * onStartCommand, so both paths share one currentMap and one download count.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps keyed by cache filename, shared by every instance and by callers of the
     * static getMap and register. It is created lazily on the first register call, so getMap
     * returns null until then. ConcurrentHashMap rejects null keys and values, which is why
     * register turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /** Cache file that the activity selects first, whose map the list, the player and the tools read */
    static final String SHARED_FILE = "audio_cache.dat";

    /**
     * Name of the cache file that currentMap belongs to, empty until selectFile runs. It tags each
     * started download with AUDIO_CACHE_FILENAME, and an incoming downloader event is treated as
     * the current file's only when its tag equals this name.
     */
    String currentFile = "";
    /**
     * Set in onCreate; every receiver here is registered on it and every AudioCache broadcast is
     * sent through it, so only receivers inside this app process see them.
     */
    LocalBroadcastManager broadcaster;

    /** The bound client's listener, set and dropped by the client */
    StatusListener clientListener;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and set to null in
     * onDestroy, and the null checks in onCreate keep it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastChangeTime is stamped on every map status change and after a load or merge, while
     * lastSaveTime is stamped only when the saver reports SAVED for savingFile. Both start at 0,
     * so hasChanges is false until the first change.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * URLs whose download was started here or announced as DOWNLOADING and has not yet ended. The
     * set is created lazily and reset to null once emptied, so a null set means that none are
     * pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of started downloads holding the foreground notification. Every end event that
     * releases a slot decrements it and clamps it at 0, and reaching 0 triggers the save and
     * stopForeground.
     */
    private int activeCount;
    /**
     * Only queuedFile gets the initializer; savingFile and loadingFile stay null until onCreate
     * sets them to "". savingFile and loadingFile hold the name of the run in progress and block a
     * second run for that same name, and a non-empty queuedFile is loaded once the pending save
     * ends.
     */
    private String savingFile, loadingFile, queuedFile = "";
    /**
     * Built lazily by getNotificationBuilder and reused, so the start notification and the later
     * progress updates edit one builder instead of stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Reports the outcome of a delete done by the map itself: success becomes a DELETED broadcast
     * with the URL and path, failure an ERROR carrying the formatted unable_to_delete_file
     * message. selectFile and the merging load attach it to each map that becomes current.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String filename, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(filename, path);
            } else {
                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created by the field initializer with the map listener only; onCreate attaches
     * statusListener, and selectFile or a merging load later replace this map when the cache file
     * changes.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Bridges map status changes to the rest of the app: each call marks the map as changed, sends
     * a STATUS_CHANGE broadcast with the state's enum name and the key, and then forwards the same
     * call to the bound client's listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheState state) {
            // The stamp makes hasChanges true. For example, with lastSaveTime 1000 and a change at
            // 1500, the map is saved at the next point where activeCount falls to 0 or on
            // onDestroy, and stays unsaved until a SAVED report stamps 1500 or later.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.STATUS", state.name());
            intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILE", filename);
            broadcaster.sendBroadcast(intent);

            // clientListener can be null whenever no client has set one, and then only the
            // broadcast goes out.
            if (clientListener != null) {
                clientListener.onStatusChanged(filename, state);
            }
        }
    };


    /**
     * Stores a map under a cache filename, or removes the entry when the map is null. A null or
     * empty name does nothing. startSaving registers a map before the saver starts, and the
     * merging load re-registers the merged map under currentFile.
     */
    public static void register(String currentFile, AudioCacheMap currentMap) {
        if (currentFile != null && currentFile.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (currentMap != null) {
                    caches.put(currentFile, currentMap);
                } else {
                    caches.remove(currentFile);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the same "AudioCacheService" preferences (mode 0
     * is private mode). It returns false for an empty name or an unset flag, and the name must not
     * be null because length is called on it.
     */
    static boolean isNotFound(Context context, String currentFile) {
        boolean notFound = false;
        if (currentFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + currentFile, false);
            }
        }

        return notFound;
    }


    /**
     * Called where the last active download ends and in onDestroy, so a burst of downloads is
     * written once instead of once per item.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * The saver intent carries only the filename, not the map, so the map is registered under that
     * name first, where the static getMap can return it. A second request for the name already in
     * savingFile is dropped until the saver reports back; a different name replaces savingFile,
     * and the saver receiver then only reacts to that newer name.
     */
    private void startSaving(String currentFile, AudioCacheMap currentMap) {
        if (currentFile != null && currentFile.length() > 0) {
            if (currentMap != null) {
                if (!currentFile.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    register(currentFile, currentMap);
                    intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", currentFile);

                    savingFile = currentFile;
                    // ContextCompat uses startForegroundService on Android O and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Null for a null or empty name, before any register call, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getMap(String currentFile) {
        return currentFile != null && currentFile.length() > 0 && caches != null ? caches.get(currentFile) : null;
    }

    /**
     * Returns the downloaded file the shared cache file's map holds for the URL, or null when it
     * has none on disk
     */
    static File getSharedFile(String url) {
        // Reads the shared file's map from the registry, so this works without a running service
        // but returns null until that map has been registered.
        AudioCacheMap map = getMap(SHARED_FILE);
        if (map != null && map.hasFile(url)) {
            File file = new File(map.getPath(url));
            // The map may still list a path whose file is gone or is a directory; only an existing
            // regular file is returned.
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Sets the flag that isNotFound reads under the key "notfound_" plus the name; apply writes it
     * asynchronously. In this class the flag is only ever set to true, and a null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context, String currentFile) {
        if (currentFile != null && currentFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + currentFile, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Targets the "audio_cache" channel created in onCreate. Ongoing keeps it from being swiped
     * away while downloads run, and only-alert-once keeps the frequent PROGRESS updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
            return notificationBuilder;
        } else {
            return notificationBuilder;
        }
    }

    /**
     * ArraySet collapses duplicates, so a URL tracked both by startDownload and by a later
     * DOWNLOADING event still has one entry and is cleared by a single end event.
     */
    private void trackDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromURI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Gives the connectivity check its context before any start command can reach
        // startDownload or deleteFile, both of which call isConnected.
        ConnectivityCheck.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id must match the "audio_cache" id
        // the builder uses, and IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The download notification is hidden on the lock screen and shows no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the file map if necessary
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // The field initializer has already built a map, so this replaces it only when it was
            // set to null or to the shared EMPTY map.
            currentMap = new AudioCacheMap(this.mapListener);
        }

        // Set status listener
        currentMap.statusListener = this.statusListener;

        // File downloader
        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes that FileDownloaderReceiver handles; an action
            // missing here would never reach it.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // Cache saver
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverIntentFilter);
                // savingFile starts as null, so it is reset to "" once the saver receiver is in
                // place, marking no save in progress.
                savingFile = "";
            }
        }

        // Cache loader
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Same reset for loadingFile, marking no load in progress.
                loadingFile = "";
            }
        }

        // Local file updater
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. An event counts when its cache filename equals
     * currentFile or the current map already tracks the URL, so downloads for URLs this map does
     * not know are ignored, apart from the DOWNLOADED forwarding below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forCurrentFile = false;
            // A missing filename extra leaves forCurrentFile false, so the event then counts only
            // if the current map tracks the URL.
            String audioCacheFilename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
                forCurrentFile = true;
            }

            String fromURI;
            String path;
            if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Marks the URL as downloading and tracks it, so isDownloading is true even
                    // for a download this instance did not start, and then re-announces it as the
                    // cache's own DOWNLOADING event with the source URL and target path.
                    if (forCurrentFile || currentMap.isTracked(fromURI)) {
                        path = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH");
                        currentMap.setState(fromURI, CacheState.DOWNLOADING);
                        trackDownload(fromURI);
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", fromURI);
                        downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(downloadIntent);
                    }
                }
            }

            // Completion: the map records the file as downloaded before the autoplay intent is
            // sent, so the map already reports the file when that intent is handled.
            if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (forCurrentFile || currentMap.isTracked(fromURI)) {
                        path = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH");
                        currentMap.setDownloaded(fromURI, true);
                        currentMap.setState(fromURI, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A pending intent cancelled in the meantime throws CanceledException,
                            // which is swallowed so that the slot release and broadcast below
                            // still run.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URL leaves pendingDownloads, because isDownloading
                        // would be false afterwards and the slot would never be released.
                        boolean updateForeground = forCurrentFile || isDownloading(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Example: two downloads started give activeCount 2. The first DOWNLOADED
                        // brings it to 1 and changes nothing else; the second brings it to 0,
                        // saves the map if it changed and removes the notification.
                        broadcastDownloaded(fromURI, path);
                        if (updateForeground) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Only a download for the current file stops here. Any other download,
                    // including a tracked URL whose slot was just released, falls through and is
                    // forwarded to the updater for its own cache file.
                    if (forCurrentFile) {
                        return;
                    }

                    // The download belongs to another cache file: let the updater record it there
                    path = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH");
                    // Needs a cache filename, URL and path, all non-empty; without any of them the
                    // completion is not recorded in the other file. A null filename fails the
                    // check.
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromURI != null && !fromURI.isEmpty() && path != null && !path.isEmpty()) {
                        // Copies every extra of the downloader event, autoplay ones included, and
                        // then sets the cache filename, KEY and PATH explicitly.
                        Intent updaterIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        return;
                    }

                    return;
                }

                return;
            }

            // Progress only updates the notification and leaves map state untouched. The shown
            // name is the path's last segment: "/a/b/song.mp3" gives "song.mp3", a path with only
            // backslashes splits on the last backslash, and a path with neither is shown whole.
            if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (forCurrentFile || currentMap.isTracked(fromURI)) {
                        long bytes = intent.getLongExtra("com.zenmevik.yehrishtakehlatahai.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.zenmevik.yehrishtakehlatahai.extra.TOTAL_BYTES", 0L);
                        path = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH");
                        String notificationFilename = "";
                        if (path != null) {
                            notificationFilename = path;
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            if (i >= 0) {
                                notificationFilename = path.substring(i + 1);
                            }
                        }

                        // Both byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap
                        // in the cast; missing extras default to 0.
                        Notification notification = getNotificationBuilder().setContentText(notificationFilename).setProgress((int) total, (int) bytes, false).build();
                        // Uses the same id as startForeground, so it replaces the foreground
                        // notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (forCurrentFile || currentMap.isTracked(fromURI)) {
                        currentMap.setState(fromURI, CacheState.CANCELLED);
                        boolean updateForeground = forCurrentFile || isDownloading(fromURI);
                        if (updateForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast.ERROR".equals(action)) {
                fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (forCurrentFile || currentMap.isTracked(fromURI)) {
                        currentMap.setState(fromURI, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastEmptyError();
                        }

                        boolean updateForeground = forCurrentFile || isDownloading(fromURI);
                        if (updateForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The receivers are unregistered first, so no event changes the map during teardown.
     * savingFile is reset to "", so the final saveIfChanged is not blocked by an unfinished save
     * of the same file. startSaving leaves the map in the static registry, which is why its
     * listeners are then detached.
     */
    @Override
    public void onDestroy() {
        // Remove file downloader listeners
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove cache saver listeners
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Remove cache load listeners
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Remove file updater listeners
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Registers currentMap under currentFile and starts the saver, but only when there are
        // unsaved changes.
        saveIfChanged();

        // Remove map listeners
        if (currentMap != null) {
            // The map may outlive the service in the registry, so it must stop calling back into
            // this instance.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        // onCreate builds a fresh map if the service is created again.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since equals is called on the action.
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        final String action = intent.getAction();
        // START only makes the service run, so that onCreate has registered its receivers.
        if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.START")) {
            // Nothing really
        } else if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to currentFile. Without ONLY_IF_CHANGED the
            // save always runs; with it, for example, lastChangeTime 1500 against lastSaveTime
            // 2000 skips the save.
            String audioCacheFilename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
            if ((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                audioCacheFilename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(audioCacheFilename);
            }
        } else if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile; loadFile then ignores an empty name and a name that is
            // already loading.
            String fileName = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            loadFile(fileName);
        } else if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.DOWNLOAD")) {
            // Missing booleans default to false and a missing pending intent to null;
            // startDownload returns false for a null URL.
            String fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenmevik.yehrishtakehlatahai.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
            deleteFile(fromURI);
        }

        return START_NOT_STICKY;
    }

    /**
     * Shared by the downloader and updater receivers for every completion they report.
     */
    void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", fromURI);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent both from the map listener and from deleteFile's delete callback.
     */
    void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", fromURI);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used when a save or load run reports CANCELLED for the file in progress.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers of this error get no detail about
     * the cause.
     */
    void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each setter does nothing while currentMap is null, which is the case after onDestroy.
     */
    public final void markDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String fromURI, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromURI, progress);
        }

    }

    public final void setState(String fromURI, CacheState state) {
        if (currentMap != null) {
            currentMap.setState(fromURI, state);
        }
    }

    /**
     * True only for URLs started here or announced by a DOWNLOADING event and not yet ended.
     */
    boolean isDownloading(String fromURI) {
        return this.pendingDownloads != null && fromURI != null && this.pendingDownloads.contains(fromURI);
    }

    /**
     * An unregistered name gets a fresh empty map, registered at once, and the loader is started
     * for it; the loader's LOADED event for this name calls back here and then finds a registered
     * map. For a registered map the listeners are attached, and with createIfMissing set, a
     * different previous current map is passed to mergeFrom on it before the switch. currentFile
     * is updated in both cases.
     */
    void selectFile(String filename, boolean createIfMissing) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            register(filename, currentMap);
            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (createIfMissing && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }

            currentMap = map;
        }

        currentFile = filename;
    }

    /**
     * A load already running for the same name is not started twice. The loader is a plain started
     * service, not a foreground one, and a queued request for this same name is dropped because
     * this call covers it.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Always saves currentMap and registers it under the given name, replacing whatever map was
     * registered there.
     */
    void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Returns true when the URL is already downloading, already cached on disk (state READY plus
     * an ALREADY_IN_CACHE broadcast) or a new download was started. Returns false with no state
     * change for a null map, an empty URL or no connection.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromURI)) {
            return true;
        }

        if (currentMap != null && fromURI != null && fromURI.length() > 0) {
            String path;
            // With overwrite set the cache check is skipped; the downloader itself always receives
            // OVERWRITE false below.
            if (!overwrite && currentMap.hasFile(fromURI)) {
                path = currentMap.getPath(fromURI);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(fromURI, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", fromURI);
                    intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectivityCheck.isConnected()) {
                // The temp path is stored in the map before the intent is built, so the TO_PATH
                // handed to the downloader is the one the map now reports.
                currentMap.setState(fromURI, CacheState.QUEUED);
                File file = new File(currentMap.getDirectory());
                // Creates the cache directory and any parents before the downloader writes into
                // it.
                file.mkdirs();
                path = currentMap.getTempPath(fromURI);
                currentMap.setPath(fromURI, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH", currentMap.getPath(fromURI));
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at this moment, which the
                // receivers later compare against currentFile to tell whether the file has changed
                // in between.
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.OVERWRITE", false);

                // The downloader receives text/html as the only unacceptable MIME type, alongside
                // the audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zenmevik.yehrishtakehlatahai.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Counted and moved to the foreground only for a download that starts, so that the
                // events ending it release every slot and remove the notification.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground and tracked after startService; a repeat call for
                // the same URL returns at the isDownloading check, so one download never holds two
                // slots.
                ++activeCount;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                trackDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a download without overwrite or autoplay, with the same return values as
     * startDownload.
     */
    public final boolean queueDownload(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Works only while connected and only for a URL that the map lists with a file. It returns
     * true in that case even if nothing was deleted: an empty path does nothing, and a file
     * already missing on disk just resets the entry to not downloaded and READY.
     */
    public final boolean deleteFile(final String fromURI) {
        if (currentMap != null && fromURI != null && fromURI.length() > 0) {
            if (ConnectivityCheck.isConnected()) {
                if (currentMap.hasFile(fromURI)) {
                    final String path = currentMap.getPath(fromURI);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The delete runs asynchronously; only its callback updates the map
                            // and broadcasts, so the entry still shows as downloaded until the
                            // delete finishes.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        currentMap.setDownloaded(fromURI, false);
                                        currentMap.setState(fromURI, CacheState.READY);
                                        broadcastDeleted(fromURI, path);
                                    } else {
                                        broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
                                    }

                                }
                            });
                            deleteTask.execute(new String[]{path});
                            return true;
                        } else {
                            currentMap.setDownloaded(fromURI, false);
                            currentMap.setState(fromURI, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to an empty item, an empty path or false while no map is current.
     */
    public final CacheItem getItem(String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String fromURI) {
        return currentMap != null && currentMap.isTracked(fromURI);
    }

    public final boolean hasFile(String fromURI) {
        return currentMap != null && currentMap.hasFile(fromURI);
    }

    public final String getPath(String fromURI) {
        return currentMap != null ? currentMap.getPath(fromURI) : "";
    }

    /**
     * Reacts only to reports for savingFile, so a report for a save that was superseded by a newer
     * name is ignored. Every outcome clears savingFile and then loads a queued file if there is
     * one; only SAVED stamps lastSaveTime, which makes hasChanges false.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The error broadcast carries no filename, so receivers cannot tell which save
                    // failed.
                    broadcastEmptyError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

        }

        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Handles the loader's reports. A merge-and-delete load folds another cache file into the
     * current one; a plain load is accepted only for currentFile. CANCELLED and the plain
     * FILE_NOT_FOUND and ERROR reports act only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE", false);
                    // Merge path: the file's registered map becomes current and the previous map
                    // is passed to its mergeFrom. It is registered under currentFile, its own file
                    // in app storage is deleted asynchronously, it is flagged as not found and its
                    // registry entry is removed. The change stamp then gets the merged map saved
                    // under currentFile at the next save point, and a name with no registered map
                    // does nothing.
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then drop the loaded file
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap fileMap = getMap(filename);
                            if (fileMap != null) {
                                fileMap.mapListener = mapListener;
                                fileMap.statusListener = statusListener;
                                if (fileMap != currentMap && currentMap != null) {
                                    fileMap.mergeFrom(currentMap);
                                }

                                currentMap = fileMap;
                                // After this line the same map object is registered under both
                                // names until the loaded name's entry is removed below.
                                register(currentFile, currentMap);
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    });
                                    // The result of the delete is ignored; the not-found flag is
                                    // set either way.
                                    deleteTask.execute(new String[]{path});
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // selectFile picks up the registered map; because the map it finds differs
                        // from currentMap only when the registry holds a new one, the merge runs
                        // only in that case.
                        selectFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // A fresh load counts as a change, so the next save point writes it back
                        // even without later status changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE", false);
                // When a merge source is missing, it is only flagged as not found and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE", false);
                // Errors on a merge source are ignored; only a failed plain load of loadingFile
                // reports an error and clears it.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Handles the updater's replies for downloads forwarded because they belonged to another cache
     * file. Example: a download starts under file A, the user selects file B, and DOWNLOADED
     * arrives untracked by B's map; its slot is still in pendingDownloads, so this receiver
     * releases it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.PATH");
                    // Fires autoplay here as well, since the downloader receiver only fires it for
                    // URLs the current map tracks.
                    boolean autoplay = intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmevik.yehrishtakehlatahai.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A key whose slot was already released by the downloader receiver only gets
                    // its DOWNLOADED broadcast; a pending key also releases its slot.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY");
                // CANCELLED and ERROR only release a pending slot and broadcast nothing; keys that
                // are not pending are ignored.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }
}
