/*
 * Downloads files for callers that start the service with intents. Each request runs as a Download
 * on a single worker thread, so downloads go one at a time in arrival order. Requests are kept in
 * a concurrent map by source URL: onStartCommand writes to it on the main thread, the worker
 * removes from it when a download ends, and a cancel request only sets the flag of the entry it
 * finds there. Every outcome goes out as a local broadcast carrying a copy of the request's
 * extras. After each download, the main thread checks whether the map is empty and, if so, stops
 * the service with the latest start id.
 */
package com.mivorio.dev729177.app931464;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader fetches a URL into a file, one download at a time on its own worker thread, and
 * reports through local broadcasts. Each broadcast carries the extras of the download request.
 * A CANCEL request is handled at once and stops the running or waiting download of its URL.
 */
public class FileDownloader extends Service {
    /**
     * A start intent with this action cancels the download of its FROM_URI extra instead of
     * queueing a new one.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev729177.app931464.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev729177.app931464.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev729177.app931464.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev729177.app931464.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev729177.app931464.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev729177.app931464.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev729177.app931464.extra.TOTAL_BYTES";

    /**
     * All broadcast actions share this prefix. DOWNLOADING and PROGRESS are sent during a
     * transfer, and the other three report how a request ended.
     */
    private static final String ACTION_BROADCAST = "com.mivorio.dev729177.app931464.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = ACTION_BROADCAST + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = ACTION_BROADCAST + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = ACTION_BROADCAST + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = ACTION_BROADCAST + "CANCELLED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

    /**
     * Least time between two progress broadcasts, in ms.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager broadcastManager;
    private Handler mainHandler;
    private ExecutorService worker;
    /**
     * The start id of the most recent onStartCommand, written and read only on the main thread;
     * stopSelf with it stops the service only if no later start has arrived.
     */
    private int lastStartId;

    /**
     * The waiting and running downloads by URL.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    /**
     * One download request.
     */
    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * Volatile because a cancel request sets it on the main thread while the worker thread
         * reads it between reads.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
        }

        @Override
        public void run() {
            try {
                // A request cancelled while still waiting in the queue never opens a connection,
                // but it still gets its CANCELLED broadcast.
                if (cancelled) {
                    send(broadcast(BROADCAST_CANCELLED));
                } else {
                    fetch();
                }
            } finally {
                // Removes the entry only if it is still this Download. A later request for the
                // same URL may have replaced it in the map, and that one must stay so it can be
                // cancelled and keep the service alive.
                downloads.remove(fromUri, this);
                // The emptiness check runs on the main thread, in order with onStartCommand, so a
                // request queued after this download ended keeps the map non-empty and the service
                // running.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloads.isEmpty()) {
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        }

        private void fetch() {
            File file = new File(request.getStringExtra(EXTRA_TO_PATH));
            send(broadcast(BROADCAST_DOWNLOADING));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
                int code = connection.getResponseCode();
                // Any status outside 200..299, such as 404, is reported as "HTTP 404 " plus the
                // URL, and no bytes are written.
                if (code < 200 || code >= 300) {
                    sendError("HTTP " + code + " " + fromUri);
                    return;
                }
                // an error page must not be saved as the file
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null) {
                    // Parameters are dropped and the type is lower-cased before the lookup, so
                    // "Text/HTML; charset=UTF-8" becomes "text/html".
                    String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    if (unacceptable.contains(mimeType)) {
                        sendError(mimeType + " " + fromUri);
                        return;
                    }
                }
                // The length is -1 when the server sends none, and then progress broadcasts leave
                // out the total.
                long totalBytes = connection.getContentLengthLong();
                long bytes = 0;
                // Starting at 0 makes the first chunk always broadcast progress, and later chunks
                // wait at least PROGRESS_INTERVAL.
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect after the
                    // current chunk, not inside a blocked read.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL) {
                            lastProgress = now;
                            Intent progress = broadcast(BROADCAST_PROGRESS);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                            if (totalBytes >= 0) {
                                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                            }
                            send(progress);
                        }
                    }
                }
                // The streams are closed by this point, and the partial file is removed, so a
                // cancelled download leaves no file behind.
                if (cancelled) {
                    file.delete();
                    send(broadcast(BROADCAST_CANCELLED));
                    return;
                }
                send(broadcast(BROADCAST_DOWNLOADED));
            } catch (IOException e) {
                // A failed transfer also deletes whatever part of the file was written.
                file.delete();
                sendError(e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private Intent broadcast(String action) {
            Intent intent = new Intent(action);
            // The default category and a copy of every extra of the request let a receiver match
            // the broadcast and tell which URL and target path it concerns.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request);
            return intent;
        }

        private void sendError(String message) {
            Intent intent = broadcast(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            send(intent);
        }
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel for a URL with no download, while nothing else is queued, stops the service at
        // once, since no Download will call stopSelf for it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancelled = true;
            } else if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            // A second request for a URL already in the map replaces its entry, so a later cancel
            // reaches only the newest one; both requests still run on the worker.
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            worker.execute(download);
        }
        // START_NOT_STICKY means a killed process does not restart the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but lets those already queued run.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
