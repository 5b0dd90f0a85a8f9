package com.zenmevik.yehrishtakehlatahai;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service that copies a track into the shared folder of a tone type, adds it to the media store and
 * makes it the default ringtone, notification sound or alarm sound. The result is broadcast locally
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the tone described by the intent, on the worker thread, and broadcasts the result
     * @param intent Intent with the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Extra keys are full strings and must match the sender's exactly.
        AudioItem audioItem = intent.getParcelableExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.AUDIO_FOLDER");
        // If the type is missing, the tone is set as the ringtone.
        int type = intent.getIntExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing track becomes the ERROR broadcast rather than an exception on the worker
            // thread.
            if (audioItem == null || audioItem.url == null || audioItem.url.length() == 0) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // The audio is opened before the media store is touched, so a track that cannot be
            // reached adds no row.
            InputStream input = openAudio(audioItem, folder);
            // Setting a default tone needs the WRITE_SETTINGS permission. Without it, the
            // SecurityException, a RuntimeException, is reported as ERROR.
            try {
                // Make it the default tone of its type
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addTone(audioItem, type, input));
            } finally {
                // The stream is closed here, because copy closes only its output.
                input.close();
            }
            broadcast(new Intent("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // Every failure ends in exactly one ERROR broadcast. String.valueOf turns a null
            // message into "null" instead of throwing.
            Intent errorIntent = new Intent("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.ERROR");
            errorIntent.putExtra("com.zenmevik.yehrishtakehlatahai.SetRingtoneService.ERROR_MESSAGE",
                getString(R.string.error_setting_tone, String.valueOf(e.getMessage())));
            broadcast(errorIntent);
        }
    }

    /**
     * Stores the audio in the shared folder of the tone type and adds it to the media store as a
     * tone of that type, updating its row if the file is already there
     * @param audioItem Track the audio comes from
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @param input The track's audio
     * @return The media store uri of the tone
     * @throws IOException If the audio can't be stored or the media store adds no row
     */
    private Uri addTone(AudioItem audioItem, int type, InputStream input) throws IOException {
        String directoryName = getToneDirectory(type);
        String name = getFileName(audioItem);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // Exactly one of the three flags is set for a known type. IS_MUSIC is false, so the tone
        // is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String selection;
        String[] selectionArgs;
        // SDK 29 is Android 10.
        if (Build.VERSION.SDK_INT >= 29) {
            // Since Android 10 the media store keeps the file path itself: the row names the shared
            // folder and the file, and the audio is written through the row's uri
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directoryName + "/", name};
        } else {
            // Copy the audio into the shared folder of the tone type
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            directory.mkdirs();
            File toneFile = new File(directory, name);
            // Below SDK 29 the file is written before the row exists, so the query below can find
            // an earlier row by its path.
            copy(input, new FileOutputStream(toneFile));
            values.put(MediaStore.MediaColumns.DATA, toneFile.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{toneFile.getAbsolutePath()};
        }
        // Looking for an earlier row for the same file means that setting the same track again
        // updates that row instead of adding a duplicate.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri toneUri = null;
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection,
            selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    toneUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (toneUri != null) {
            resolver.update(toneUri, values, null, null);
        } else {
            toneUri = resolver.insert(contentUri, values);
        }
        // insert gives null when the media store adds no row.
        if (toneUri == null) {
            throw new IOException(getString(R.string.error_tone_not_added, name));
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // On SDK 29 and later the audio is written only once the row exists. "wt" truncates a
            // file already there, so a repeat replaces the old audio rather than appending to it.
            // On either path the input is read exactly once.
            copy(input, resolver.openOutputStream(toneUri, "wt"));
        }
        return toneUri;
    }

    /**
     * Copies the audio into a stream and closes that stream
     * @param input Audio to copy
     * @param output Where the audio goes
     * @throws IOException If reading or writing fails
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading fails. The input is left for the caller to
            // close.
            output.close();
        }
    }

    /**
     * Sends a result to the activity through the local broadcast manager
     * @param intent Result intent
     */
    private void broadcast(Intent intent) {
        // Every category on the intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the shared storage folder for a tone type
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return The Environment directory name of the type
     */
    private static String getToneDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type value uses the ringtone folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Returns the file name of a track: the last part of its url, or its title if the url has none
     * @param audioItem Track to name
     * @return File name for the copy in the tone folder
     */
    private static String getFileName(AudioItem audioItem) {
        // An asset is named by its file name. A remote track is named by its last path segment,
        // without the query: a url ending in /show/ep1.mp3?x=1 gives ep1.mp3.
        String name = audioItem.isAsset() ? new File(audioItem.url).getName()
            : Uri.parse(audioItem.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // A url ending in a slash has no segment name, so the title names the file instead.
            name = audioItem.title + ".mp3";
        }
        return name;
    }

    /**
     * Returns the MIME type for a file name, taken as MP3 when the extension tells none
     * @param name File name
     * @return The MIME type
     */
    private static String getMimeType(String name) {
        // The extension is lower-cased because the map's keys are lower case. A name with no
        // extension yields an empty string, which matches no type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return mimeType != null ? mimeType : "audio/mpeg";
    }

    /**
     * Opens the audio of a track: an asset relative to the playlist folder, the file the audio
     * cache holds for a remote track, or else the remote track itself
     * @param audioItem Track to open
     * @param folder Playlist folder of the asset files, may be empty
     * @return A stream of the audio
     * @throws IOException If the audio can't be opened
     */
    private InputStream openAudio(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            String assetPath = audioItem.url;
            // A null or empty folder means the root of the assets.
            if (folder != null && !folder.equals("")) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        // The recorded file may be gone from the storage
        File cached = AudioCacheService.getSharedFile(audioItem.url);
        // A cached copy is used when there is one, so the track is not downloaded again.
        if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.url).openConnection();
        // Only 200 is accepted. getResponseCode makes the connection and can itself throw
        // IOException.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " " + audioItem.url);
        }
        // The connection stays open until onHandleIntent closes this stream.
        return connection.getInputStream();
    }
}
