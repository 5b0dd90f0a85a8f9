package com.zenmevik.yehrishtakehlatahai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground service that records a finished download (KEY, PATH) into the cache file
 * AUDIO_CACHE_FILENAME, which is not the cache service's current one, then broadcasts SAVED with
 * all the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses the saver's notification under its own id, so a save and an update can run side by
        // side.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY");
        Intent resultIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is kept up to date, else the file's own entries are read
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            // With no file either, a new map is started, so the first finished download creates
            // the file.
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // Path and downloaded flag are set before the state, so a status listener never sees
            // DOWNLOADED on an incomplete entry.
            map.setPath(key, intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is written whole, with all its other keys.
            AudioCacheLoader.write(this, filename, map);
            // Copies every extra of the request, action excluded, so the receiver gets AUTOPLAY
            // and AUTOPLAY_INTENT back.
            resultIntent.putExtras(intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // On failure, the action changes and only KEY is sent.
            resultIntent.setAction("com.zenmevik.yehrishtakehlatahai.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.KEY", key);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
