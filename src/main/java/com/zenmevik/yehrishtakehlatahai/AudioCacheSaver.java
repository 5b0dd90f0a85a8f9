/*
 * Each save request runs on the IntentService worker thread: the map AudioCacheService holds under
 * the file name is written through AudioCacheLoader.write as UTF-8 JSON in the app's private
 * files, and a local broadcast reports the outcome; AudioCacheUpdater reuses this notification.
 */
package com.zenmevik.yehrishtakehlatahai;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that saves the map registered under FILENAME to that cache file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification goes up before any file work, and stopForeground(true) removes it after
        // either outcome.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        String filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            // A missing map becomes an IOException, so it ends in the same ERROR broadcast as a
            // failed write.
            if (map == null) {
                throw new IOException("No map for " + filename);
            }
            AudioCacheLoader.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a failed save sends the action prefix followed by "ERROR".
        Intent resultIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }

    /**
     * The silent notification of the cache's foreground services, on AudioCacheService's channel
     */
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps a rebuilt notification from sounding again while it is still
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setOnlyAlertOnce(true).build();
    }
}
