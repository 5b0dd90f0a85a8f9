package com.zenmevik.yehrishtakehlatahai;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a cache file of the app's files folder into a new AudioCacheMap and registers it under
 * the file's name (AudioCacheService.getMap), then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE. Also holds the file format the saver and updater write.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file gives null and FILE_NOT_FOUND. Bad JSON, or a state name that
            // CacheState.valueOf rejects (IllegalArgumentException), gives ERROR.
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.register(filename, map);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a missing file broadcasts
        // "com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent resultIntent = new Intent("com.zenmevik.yehrishtakehlatahai.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.FILENAME", filename);
        // Echoed from the request, false when absent, so the receiver knows what it asked to do
        // with the loaded map.
        resultIntent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.zenmevik.yehrishtakehlatahai.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads a cache file into a new map; null when the file does not exist
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of file.
            for (int count; (count = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, count);
            }
        }
        // A loaded map starts with no listeners; the caller attaches them once it is registered.
        AudioCacheMap map = new AudioCacheMap(null);
        // Decoded as UTF-8, the charset write() encodes with.
        map.readJson(new JSONObject(data.toString("UTF-8")));
        return map;
    }

    /**
     * Writes a map to a cache file
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file as a whole.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
