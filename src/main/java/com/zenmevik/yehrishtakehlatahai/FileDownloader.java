/*
 * Intents arrive in onStartCommand on the main thread, which records each new Download in
 * downloads under its FROM_URI and queues it on the executor. The single worker thread runs one
 * Download at a time and sends its own broadcasts, then posts finish back to the main thread
 * through handler. Because both finish and onStartCommand run there, the downloads map needs no
 * locking. Cancelling sets the volatile cancelled flag, which the copy loop polls. The service
 * stops itself once finish empties the map.
 */
package com.zenmevik.yehrishtakehlatahai;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one download at a time on a worker thread. Every
 * broadcast it sends (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries all the extras
 * of the request, such as AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The CANCEL action
 * stops the queued or running download of FROM_URI. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is an ERROR and nothing is kept.
 */
public class FileDownloader extends Service {
    /**
     * Core and maximum size are both 1 and the queue is unbounded, so downloads run in arrival
     * order and remove() succeeds only for one that has not started.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Queued or running downloads by FROM_URI, only touched on the main thread */
    private final Map<String, Download> downloads = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Clients drive the service with start intents only, so binding yields no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromURI = intent.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI");
        // A second start for a FROM_URI that is already queued or running finds an entry here and
        // is ignored.
        Download download = downloads.get(fromURI);
        if ("com.zenmevik.yehrishtakehlatahai.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (download != null) {
                // The flag is set even when remove() fails, because a running download can only be
                // stopped by its loop seeing it.
                download.cancelled = true;
                // A download that has not started yet ends here, a running one ends in its loop
                if (executor.remove(download)) {
                    download.finish("CANCELLED", null);
                }
            }
        } else if (fromURI != null && download == null) {
            download = new Download(intent);
            downloads.put(fromURI, download);
            executor.execute(download);
        }
        // The system does not restart a killed service, so downloads still in the queue are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download, and queued downloads are dropped without ever
        // broadcasting a result.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * One download request
     */
    private class Download implements Runnable {
        final Intent request;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        /**
         * Sends a broadcast with the request's extras and the given progress or message
         */
        void broadcast(String result, long bytes, long total, String message) {
            Intent intent = new Intent("com.zenmevik.yehrishtakehlatahai.FileDownloader.broadcast." + result);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying every extra of the request lets receivers match a broadcast to its request,
            // for example by FROM_URI.
            intent.putExtras(request);
            intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.PROGRESS_BYTES", bytes);
            intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.TOTAL_BYTES", total);
            if (message != null) {
                intent.putExtra("com.zenmevik.yehrishtakehlatahai.extra.ERROR_MESSAGE", message);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        /**
         * Ends the download on the main thread; the service stops after its last download
         */
        void finish(String result, String message) {
            // Always runs on the main thread, so it is the only place besides onStartCommand that
            // changes the map; the final broadcast carries zero progress.
            downloads.remove(request.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI"));
            broadcast(result, 0, 0, message);
            if (downloads.isEmpty()) {
                stopSelf();
            }
        }

        @Override
        public void run() {
            broadcast("DOWNLOADING", 0, 0, null);
            File file = new File(request.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.TO_PATH"));
            String result = "DOWNLOADED";
            String message = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.FROM_URI")).openConnection();
                String accept = request.getStringExtra("com.zenmevik.yehrishtakehlatahai.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any other code, such as 404, becomes an ERROR whose message reads like "HTTP 404
                // Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.zenmevik.yehrishtakehlatahai.extra.UNACCEPTABLE_MIME_TYPES");
                // A type such as "Audio/MPEG; charset=x" is cut to "audio/mpeg" before the lookup,
                // so list entries must be lowercase and have no parameters.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and receivers then get a TOTAL_BYTES
                // of -1.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    // The flag is checked before each read, so a cancel takes effect after at most
                    // one more 16384-byte buffer.
                    for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress broadcasts are limited to one per 500 ms; since lastProgress
                        // starts at 0, the first chunk is always reported.
                        if (System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcast("PROGRESS", bytes, total, null);
                        }
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                }
            } catch (IOException e) {
                result = "ERROR";
                message = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Every result but DOWNLOADED deletes TO_PATH, including a file that already existed
            // there when the request failed before writing.
            if (!"DOWNLOADED".equals(result)) {
                file.delete();
            }
            final String finalResult = result;
            final String finalMessage = message;
            // finish touches the map and may call stopSelf, so it is handed to the main thread
            // instead of running on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(finalResult, finalMessage);
                }
            });
        }
    }
}
