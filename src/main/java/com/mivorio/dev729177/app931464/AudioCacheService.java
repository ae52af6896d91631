/*
 * Runs a background service that owns the audio cache map in use, starts downloads into it, and
 * keeps it saved to and loaded from named cache files. The work is handed by intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four receivers registered in onCreate, which update the map, the
 * in-flight names savingName and loadingName, and a set of pending URLs. Each download started
 * here raises a counter and holds a foreground notification. Terminal broadcasts lower the
 * counter, and at zero the map is saved if it changed since the last confirmed save and the
 * notification is dropped. A static registry maps cache file names to maps, so a map can be handed
 * to the saver by name and reused when switching back to a file.
 */
package com.mivorio.dev729177.app931464;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is responsible for loading, managing and saving the cache and for
 * starting downloads into it.  This class also keeps a registry of AudioCacheMap objects
 * by file name.
 */
public class AudioCacheService extends Service implements CacheState {
    /**
     * Actions handled by onStartCommand. START and SET_ITEM are accepted there but start no work,
     * while SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE lead to saveFile, loadFile, download and
     * deleteDownload.
     */
    private static final String ACTION_SET_CACHE_ITEM = "com.mivorio.dev729177.app931464.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev729177.app931464.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_START = "com.mivorio.dev729177.app931464.AudioCache.action.START";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev729177.app931464.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev729177.app931464.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the helper services and with listeners of this service's broadcasts.
     * The same strings are read from incoming broadcasts and written to outgoing intents, so
     * changing one breaks that exchange.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev729177.app931464.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev729177.app931464.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.mivorio.dev729177.app931464.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.extra.FILENAME";
    private static final String EXTRA_FILE = "com.mivorio.dev729177.app931464.extra.FILE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev729177.app931464.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev729177.app931464.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev729177.app931464.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev729177.app931464.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev729177.app931464.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev729177.app931464.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev729177.app931464.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev729177.app931464.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev729177.app931464.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev729177.app931464.extra.TOTAL_BYTES";

    /**
     * Prefix for the broadcasts this service sends through broadcastManager; each BROADCAST_*
     * action below appends a suffix to it.
     */
    private static final String ACTION_BROADCAST = "com.mivorio.dev729177.app931464.AudioCache.broadcast.";
    private static final String BROADCAST_LOADED = ACTION_BROADCAST + "LOADED";
    private static final String BROADCAST_SAVED = ACTION_BROADCAST + "SAVED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";
    private static final String BROADCAST_STATUS_CHANGE = ACTION_BROADCAST + "STATUS_CHANGE";
    private static final String BROADCAST_CANCELLED = ACTION_BROADCAST + "CANCELLED";
    private static final String BROADCAST_DOWNLOADING = ACTION_BROADCAST + "DOWNLOADING";
    private static final String BROADCAST_ALREADY_IN_CACHE = ACTION_BROADCAST + "ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = ACTION_BROADCAST + "DELETED";
    private static final String BROADCAST_DOWNLOADED = ACTION_BROADCAST + "DOWNLOADED";

    /**
     * cancelDownload sends CANCEL to FileDownloader, and FileDownloaderReceiver listens for the
     * four broadcast actions after it.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.mivorio.dev729177.app931464.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED =
            "com.mivorio.dev729177.app931464.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING =
            "com.mivorio.dev729177.app931464.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS =
            "com.mivorio.dev729177.app931464.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED =
            "com.mivorio.dev729177.app931464.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR =
            "com.mivorio.dev729177.app931464.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver, matched against savingName by AudioCacheSaverReceiver.
     */
    private static final String BROADCAST_SAVER_SAVED =
            "com.mivorio.dev729177.app931464.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVER_CANCELLED =
            "com.mivorio.dev729177.app931464.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_SAVER_ERROR =
            "com.mivorio.dev729177.app931464.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader. BROADCAST_FILE_NOT_FOUND, declared further down, is
     * registered in the same filter in onCreate.
     */
    private static final String BROADCAST_LOADER_LOADED =
            "com.mivorio.dev729177.app931464.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_LOADER_CANCELLED =
            "com.mivorio.dev729177.app931464.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADER_ERROR =
            "com.mivorio.dev729177.app931464.AudioCacheLoader.broadcast.ERROR";

    /**
     * Used both for startForeground and for the progress notify calls, so each progress update
     * replaces the foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID_DOWNLOADING = R.id.audio_download_notification;
    /**
     * Passed to every AudioCacheMap this class constructs, and exposed to other classes through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so the maps outlive any one service instance and can be looked up by cache file
     * name. registerCache creates it lazily and only ever stores non-empty keys.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFilename picks one.
     * download and cancelDownload send it with their requests so the receivers can match results
     * to it.
     */
    private String currentName = "";
    private StatusListener listener;
    /**
     * lastSaveTime is the start time of the last save the saver confirmed, and lastChangeTime is
     * the time of the last status change or loaded merge; needsSave compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * File name and start time of the save in flight. savingName is empty when no save is running,
     * and it stops startSaver from starting a second saver for the same name.
     */
    private String savingName;
    private long savingTime;
    /**
     * File name of the plain load in flight, empty when none. loadFile refuses to start a second
     * loader for it, and merge requests do not set it.
     */
    private String loadingName;
    /**
     * Number of downloads holding the foreground notification. Each started download raises it,
     * terminal broadcasts for matching or pending URLs lower it, and it is clamped at zero.
     */
    private int activeDownloads;
    /**
     * File name waiting to be loaded once the running save ends. The saver receiver loads it, and
     * loadFile clears it when that name starts loading.
     */
    private String queuedName = "";

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so text and progress set on it carry over
     * into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * In-process broadcast channel, used both to send results and to register the four receivers.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each receiver is created and registered in onCreate, then unregistered and set to null in
     * onDestroy; a non-null value means it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with a download in flight that this service knows of, added by download and by
     * DOWNLOADING broadcasts and removed by terminal broadcasts. It is set to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Counts the download before showing the notification. Each call needs one matching decrement
     * in a receiver, or the notification stays up because stopForeground runs only at zero.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID_DOWNLOADING, notification);
    }

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
     * whose localized message names the path. It is attached to the maps this service creates or
     * adopts and detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(
                        url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as a fresh map; onCreate replaces it only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * A null or empty key is ignored, and a null cache removes the key's entry instead of storing
     * one. Example: registerCache("a", m) stores m, registerCache("a", null) then removes it, and
     * registerCache("", m) does nothing.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                    return;
                }
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before anything was registered, or when nothing is stored
     * under the key.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        if (key == null || key.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(key);
    }

    /**
     * Reads a persisted marker saying a cache file could not be found, and a null or empty name
     * counts as found. Markers live in the private "AudioCacheService" preferences under
     * "notfound_" followed by the file name.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * apply writes in the background. Nothing in this class removes a marker once it is set, so
     * from then on requestMergeAndDelete returns at once for that name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Installed as the current map's statusListener. Each change stamps lastChangeTime, which
     * keeps needsSave true until a save started after it is confirmed. It then broadcasts
     * STATUS_CHANGE and forwards the change to listener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Receives progress and results from FileDownloader. Status updates need the broadcast's file
     * name to equal currentName or the URL to be in the current map. Counter decrements need the
     * name to match or the URL to be pending, so a download whose file is no longer current still
     * releases the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean currentFilenameMatches = false;

            // download and cancelDownload send currentName under this key. A missing name never
            // matches, so such a broadcast is handled only through the map and pending checks.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (filename != null) {
                if (filename.equals(currentName)) {
                    currentFilenameMatches = true;
                }
            }

            // only worry about it if it belongs to the current file or is in the current map
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentFilenameMatches || cache.contains(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // update the cache to show that the download is running
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // Added here as well, so a URL that did not start through download still
                        // counts as pending when its terminal broadcast arrives.
                        trackPending(url);

                        // broadcast that the download is running
                        broadcastDownloading(url, path);
                    }
                }
            }

            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentFilenameMatches || cache.contains(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // update the cache to show that download was successful
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // For a URL outside both the current file and the current map, autoplay is
                        // fired instead by AudioCacheUpdaterReceiver once the updater reports the
                        // path saved. A send on a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Evaluated before the URL is removed from pendingUrls below; swapping the
                        // order would make isPending false and skip the decrement.
                        boolean shouldDecrement = currentFilenameMatches || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // broadcast that the download completed successfully
                        broadcastDownloaded(url, path);

                        // Example: with two downloads started, activeDownloads is 2. The first
                        // success leaves 1 and keeps the notification. The second reaches 0,
                        // starts a save if the map changed, and removes the notification.
                        if (shouldDecrement) {
                            activeDownloads --;
                            // The clamp holds the counter at zero when more terminal broadcasts
                            // arrive than downloads were counted, for example for URLs added only
                            // by a DOWNLOADING broadcast.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If the file does not belong to the current cache file, let the
                    // AudioCacheUpdater record the downloaded path in that cache file.
                    if (intent != null && !currentFilenameMatches) {
                        // Also runs when the block above already updated the current map, so a URL
                        // held in both the current map and another file is recorded in each.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && !filename.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // The updater receives all the downloader's extras, including any
                            // autoplay ones, plus the file name, key and path, so its SAVED
                            // broadcast can fire autoplay. On Android O and later,
                            // startForegroundService requires the started service to enter the
                            // foreground promptly.
                            final Intent serviceIntent = new Intent(ACTION_UPDATE_DOWNLOADED);
                            serviceIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                            serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra(EXTRA_KEY, url);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentFilenameMatches || cache.contains(url)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps only the last path segment, so "/data/audio/ep1.mp3" becomes
                        // "ep1.mp3". A backslash is tried only when there is no slash, and a null
                        // path shows as empty text.
                        if (toPath == null) {
                            toPath = "";
                        } else {
                            // show only the file name of the path
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                toPath = toPath.substring(slash + 1);
                            }
                        }

                        // When both byte extras are missing they default to 0, and setProgress(0,
                        // 0, false) shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        notificationManager.notify(NOTIFICATION_ID_DOWNLOADING, notification);
                    }
                }
            }

            if (DOWNLOADER_CANCELLED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentFilenameMatches || cache.contains(url)) {
                        // update the cache to show that download was cancelled
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    }

                    // Independent of the status check above. A cancelled URL that is pending but
                    // not in the current map still releases the counter without any status change.
                    if (currentFilenameMatches || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (currentFilenameMatches || cache.contains(url)) {
                        // update the cache to show that download failed
                        cache.setStatus(url, CacheItem.CacheState.ERROR);

                        // Broadcast an error string if one was provided, otherwise rely
                        // on the default error message
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(url, errorMessage);
                        } else {
                            // broadcastError sends an empty EXTRA_FILE, unlike
                            // broadcastErrorMessage, which carries the URL.
                            broadcastError();
                        }
                    }

                    if (currentFilenameMatches || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, and ignores any whose file name differs from savingName.
     * Each of the three outcomes clears savingName and then loads queuedName if one is set; only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only record a lastSaveTime if the file was really saved.

            if (BROADCAST_SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(savingName)) {
                    // The save's start time: changes made while it ran may be missing from the
                    // file, so they still count as unsaved.
                    lastSaveTime = savingTime;

                    broadcastSaved(filename);

                    // Clearing savingName lets startSaver run again for this name.
                    savingName = "";

                    // after the save we may need to load a queued file
                    if (queuedName != null && queuedName.length() > 0) {
                        // queuedName is cleared on the next line even when loadFile returns early
                        // because that name is already loading.
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }

            if (BROADCAST_SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(savingName)) {
                    broadcastCancelled(filename);

                    savingName = "";

                    // after the save we may need to load a queued file
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }

            if (BROADCAST_SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(savingName)) {
                    broadcastError();

                    savingName = "";

                    // after the save we may need to load a queued file
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request, told apart by
     * EXTRA_MERGE_AND_DELETE on the broadcast. A plain load of the current file switches to the
     * loaded map. A merge request from requestMergeAndDelete folds another file's map into the
     * current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BROADCAST_LOADER_LOADED.equals(action)) {
                boolean commitReady = false;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.length() > 0) {
                        // merge the loaded table into the existing records
                        // unless it is the current file
                        if (!filename.equals(currentName)) {
                            // Uses the map registered under the loaded file name. If none is
                            // registered, nothing is merged, deleted or broadcast.
                            AudioCacheMap cacheToIncorporate = getRegisteredCache(filename);
                            if (cacheToIncorporate != null) {
                                if (cacheToIncorporate != null) {
                                    // The loaded map takes the service's listeners because it is
                                    // about to become the current map.
                                    cacheToIncorporate.deleteListener = deleteListener;
                                    cacheToIncorporate.statusListener = statusCallback;

                                    // mergeFrom is called on the loaded map with the map in use.
                                    // The loaded map then replaces it, so the current file keeps
                                    // its name but holds the loaded map with the prior items
                                    // incorporated.
                                    if (cacheToIncorporate != cache && cache != null) {
                                        // incorporate the prior items
                                        cacheToIncorporate.mergeFrom(cache);
                                    }

                                    // registerCache ignores an empty currentName, so with no
                                    // current file the merged map is used but not registered.
                                    cache = cacheToIncorporate;

                                    // push it back into the registry
                                    registerCache(currentName, cache);
                                }

                                // delete the original file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a FileDeleteTask whose
                                // result is discarded.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask
                                            .DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // do nothing here
                                        }
                                    });
                                    task.execute(path);
                                }

                                // we need to remember that the file no longer exists
                                markNotFound(AudioCacheService.this, filename);

                                // no sense in keeping the old cache around
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    // The current map was re-registered under currentName just
                                    // above. filename differs from currentName here, so this
                                    // removal does not drop it.
                                    cacheRegistry.remove(filename);
                                }

                                commitReady = true;
                            }
                        }
                    }

                    if (commitReady) {
                        // Marks the map changed, so needsSave becomes true and the next
                        // saveIfChanged writes the merged result. loadingName is left alone
                        // because merge requests never set it.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                    return;
                }

                // if the file is the one we expected then switch to it
                if (filename != null && filename.length() > 0 && filename.equals(currentName)) {
                    // switchTo adopts the map registered under this name, merging the map in use
                    // into it when they differ. If none is registered, its loadFile call returns
                    // early, because loadingName is cleared only after this call.
                    switchTo(filename, true);

                    if (filename.equals(queuedName)) {
                        // clear the queued file if it was this one
                        queuedName = "";
                    }

                    commitReady = true;
                }

                if (commitReady) {
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingName = "";
                }

                return;
            }

            if (BROADCAST_LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }
                return;
            }

            // A merge request only records the not-found marker. A plain load of the expected file
            // reports an error instead and writes no marker.
            if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);

                    // don't broadcast anything if this was only a merge request
                    return;
                }

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
                return;
            }

            // Loader failures for merge requests are silent and write no marker, so a later
            // requestMergeAndDelete can try the same file again.
            if (BROADCAST_LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // don't broadcast anything if this was only a merge request
                    return;
                }

                // if the file is the one we expected then record our status
                if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Constants for the AudioCacheUpdater exchange and for the loader's not-found result.
     * EXTRA_KEY and EXTRA_PATH carry the URL and the downloaded path to the updater and back.
     */
    private static final String ACTION_UPDATE_DOWNLOADED =
            "com.mivorio.dev729177.app931464.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev729177.app931464.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String EXTRA_KEY =
            "com.mivorio.dev729177.app931464.extra.KEY";
    private static final String EXTRA_PATH =
            "com.mivorio.dev729177.app931464.extra.PATH";

    private static final String BROADCAST_UPDATER_SAVED =
            "com.mivorio.dev729177.app931464.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_UPDATER_CANCELLED =
            "com.mivorio.dev729177.app931464.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_UPDATER_ERROR =
            "com.mivorio.dev729177.app931464.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Asks the AudioCacheLoader to load the given cache file so that it gets merged into
     * the current cache and then deleted.  Files known to be missing and the current
     * file are skipped.
     */
    public final void requestMergeAndDelete(final String filename) {
        // Needs a non-null name. Unlike loadFile, it leaves loadingName untouched, so a merge
        // request neither blocks a plain load nor is blocked by one.
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentName)) return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their file was not
     * current. A key is still pending here only when the current map did not hold it at DOWNLOADED
     * time, because otherwise the downloader receiver already removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BROADCAST_UPDATER_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; being pending decides only whether the
                    // counter drops and the foreground state may end.
                    boolean shouldDecrement = isPending(key);
                    if (shouldDecrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // broadcast that the download completed successfully
                        broadcastDownloaded(key, path);

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast that the download completed successfully
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancellation and failure only release pending keys. No status change, autoplay or
            // error broadcast is sent for them.
            if (BROADCAST_UPDATER_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if (BROADCAST_UPDATER_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Saves the current map under currentName when a status change or merge happened after the
     * start of the last confirmed save. startSaver skips an empty name or a save already running
     * for it.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentName, cache);
        }
    }

    /**
     * Channel id shared by the channel created in onCreate and by the builder in
     * getNotificationBuilder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up broadcasting and the notification channel, makes sure a usable map with the status
     * callback exists, then registers the four receivers. Channels exist only on Android O and
     * later, hence the version check. This channel is low importance and silent, hidden on the
     * lock screen, and shows no badge.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // obtain an instance of the broadcast management object
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // create a cache map if there is no usable one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Set here rather than at construction: field initializers run in textual order, and
        // statusCallback is declared after cache, so it was still null when cache was built.
        cache.statusListener = statusCallback;

        // Register for broadcasts from the FileDownloader
        // We will unregister when the service closes.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the AudioCacheSaver
        // We will unregister when the service closes.
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_SAVER_SAVED);
            intentFilter.addAction(BROADCAST_SAVER_CANCELLED);
            intentFilter.addAction(BROADCAST_SAVER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so startSaver is not held back by a leftover
                // name.
                savingName = "";
            }
        }

        // Register for broadcasts from the AudioCacheLoader
        // We will unregister when the service closes.
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_LOADER_LOADED);
            intentFilter.addAction(BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(BROADCAST_LOADER_CANCELLED);
            intentFilter.addAction(BROADCAST_LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }

        // Register for broadcasts from the AudioCacheUpdater
        // We will unregister when the service closes.
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(BROADCAST_UPDATER_SAVED);
            intentFilter.addAction(BROADCAST_UPDATER_CANCELLED);
            intentFilter.addAction(BROADCAST_UPDATER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance never receives that
     * save's SAVED result. savingName has just been cleared, so startSaver is not held back by an
     * earlier save of the same file. Afterwards cache is set to null, which is why the public
     * accessors check it.
     */
    @Override
    public void onDestroy() {
        // Remove all receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any pending changes
        saveIfChanged();

        // Detaches the listeners so a map that may still be held in the static registry stops
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each start intent needs an action, since it is read and compared directly. START_NOT_STICKY
     * means that if the process is killed, the system does not recreate the service for these
     * commands.
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Already done in onCreate
        } else
        if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentName; if both are empty, startSaver
            // returns without saving.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }

            // With ONLY_IF_CHANGED the save is skipped unless needsSave is true; without it the
            // map is saved even when unchanged.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || needsSave()) {
                saveFile(filename);
            }
        } else
        if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; if both names are empty, loadFile returns at once.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }

            loadFile(filename);
        } else
        if (action.equals(ACTION_SET_CACHE_ITEM)) {
            // nothing to do for this action
        } else
        if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteDownload(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * These accessors forward to the current map and do nothing, or return a default, once
     * onDestroy has set it to null.
     */
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setFlagsAndStatus(String url, int flags, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setFlagsAndStatus(url, flags, status);
        }
    }

    public final void setFlags(String url, int flagsToSet) {
        if (cache != null) {
            cache.setFlags(url, flagsToSet);
        }
    }

    public final void setDownloaded(String url, boolean value) {
        if (cache != null) {
            cache.setDownloaded(url, value);
        }
    }

    public final void setPosition(String url, int positionMs) {
        if (cache != null) {
            cache.setPosition(url, positionMs);
        }
    }

    /**
     * Empty when there is no current map.
     */
    public final String getDownloadDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * @return The full path of a file name in the download directory.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getDownloadDirectory(), fileName).getPath();
    }

    /**
     * Needs a non-null name, and an empty one is ignored. Example: switching from "a" to "b" saves
     * "a" under its name, then gives "b" its registered map or a fresh one. Switching from no file
     * to "b" instead carries the unsaved items into "b" by adopting or merging them.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // nothing to do if this is already the current file
                if (filename.equals(currentName)) {
                    return;
                }

                // If there is no current file, there is nothing to save,
                // so switch right away and take over the current items.
                if (currentName == null || currentName.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }

                // save the current file before switching
                saveCurrent();
            }
            switchTo(filename, false);
        }
    }

    /**
     * A registered map is reused as is. Otherwise an empty map (with auto-populate, the map in
     * use) is registered at once and the loader fills it from storage. The LOADED broadcast then
     * re-enters switchTo with auto-populate.
     */
    private void switchTo(String newFile, boolean doAutoPopulate) {
        // If the new file is not in the registry, a fresh map is created (with auto-populate, the
        // map in use is kept) and the AudioCacheLoader is started to load the file from storage.
        AudioCacheMap newCache = getRegisteredCache(newFile);
        if (newCache == null) {
            // not found in registry...
            if (!doAutoPopulate) {
                // Without auto-populate the new file gets an empty map, and the old map stays
                // reachable only through the registry.
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }

            cache.statusListener = statusCallback;

            registerCache(newFile, cache);
            // The map is registered before loading starts, so it can be found under the new name
            // while the loader runs.
            loadFile(newFile);
        } else {
            // found in registry...
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;

            // add the current cache items to the new one
            if (doAutoPopulate && cache != null &&
                    newCache != null && newCache != cache) {
                // incorporate the prior items
                newCache.mergeFrom(cache);
            }

            cache = newCache;
        }

        currentName = newFile;
    }

    /**
     * Registers the old map under its name before switchTo replaces cache, so switching back later
     * finds it in the registry instead of loading it again.
     */
    private void saveCurrent() {
        String filename = currentName;

        // Register it prior to saving.
        registerCache(filename, cache);

        // Now save it.
        saveFile(filename);
    }

    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String url) {
        boolean value = false;
        if (cache != null) {
            value = cache.contains(url);
        }
        return value;
    }

    public final boolean isDownloaded(String url) {
        boolean value = false;
        if (cache != null) {
            value = cache.isDownloaded(url);
        }
        return value;
    }

    public final String getPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    public final String getLocalName(String url) {
        if (cache != null) {
            return cache.getLocalName(url);
        }
        return "";
    }

    /**
     * Marks a URL as "QUEUED" and starts the FileDownloader for it.  If the URL is
     * already pending, or the file is already downloaded and overwrite is disabled,
     * nothing is downloaded.
     *
     * @param fromUri the source of the download to be performed
     * @param overwrite if true, an existing downloaded file is not reused
     * @param autoplay if true, automatically play when downloaded
     * @param autoplayIntent the intent sent to start playing
     * @return true if the download is pending, the file is already in the cache or the
     *         download was started, false otherwise
     */
    public final boolean download(String fromUri, boolean overwrite,
                        boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a URL in flight returns true without touching
        // status, path or the counter, even with overwrite set.
        if (isPending(fromUri)) return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If we do not overwrite, then we can see if the file exists yet.
            // If it does, we will avoid downloading again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String path = cache.getPath(fromUri);
                File file = new File(path);
                // A map entry marked downloaded is reused only if the file still exists; if the
                // file is gone, the download is started again below.
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // Without a connection, as NetworkState reports it, nothing is queued and false is
            // returned.
            if (NetworkState.isConnected()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Ensure that the downloads directory exists
                File dirFile = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it returns false both on failure and when the
                // directory already exists.
                dirFile.mkdirs();

                // Get the local filename
                String path = cache.createPath(fromUri);
                // The generated path is stored in the map first, and the intent reads it back from
                // there.
                cache.setPath(fromUri, path);
                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // currentName travels with the request so the receivers can tell whether a result
                // belongs to the file that is current when it arrives.
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                serviceIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                serviceIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                // we set the notification before the download starts
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The shared builder keeps earlier settings, so the content text was reset to
                // empty before this build; the counter rises here, before the downloader is
                // started.
                startForegroundNotification(notification);
                startService(serviceIntent);
                // Marked pending last, so from now on a second download call for this URL returns
                // true at the first check.
                trackPending(fromUri);
                return true;
            }
        }

        return false;
    }

    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * The cancel request goes out with the same file name and timestamp extras as a download, and
     * the CANCELLED branch of FileDownloaderReceiver handles the result.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // only queued or running downloads can be cancelled
            CacheItem.CacheState status = cache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items get a cancel request; other states are left as they
            // are.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent serviceIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
                        null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Deletes the locally-downloaded file.
     *
     * @param fromUri the URI from which the file was downloaded
     * @return true if the file was flagged for delete
     */
    public final boolean deleteDownload(String fromUri) {
        // Returns false with no map, no URL, no connection, or an item not marked downloaded. true
        // means the item was handled or a delete was started, not that the file is gone, and an
        // empty path also returns true with nothing changed. A started delete reports its outcome
        // as DELETED or ERROR.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (NetworkState.isConnected()) {
            if (cache.isDownloaded(fromUri)) {
                final String key = fromUri;
                final String path = cache.getPath(key);
                if (path == null || path.length() <= 0) {
                    return true;
                }

                File file = new File(path);
                if (!file.exists()) {
                    // the file is not there, so just update the cache map
                    cache.setDownloaded(key, false);

                    // mark the item as "READY"
                    cache.setStatus(key, CacheItem.CacheState.READY);

                    return true;
                }

                // delete the file in the background, then update the map that held the item
                final AudioCacheMap map = cache;
                // The captured map is updated even if cache is switched to another map before the
                // delete completes.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            // update the cache map on successful delete
                            map.setDownloaded(key, false);

                            // mark the item as "READY"
                            map.setStatus(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(
                                    key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);

                return true;
            }
        }
        return false;
    }

    /**
     * Example: a change at 1000 and a save started at 1500 and then confirmed give 1500 ≥ 1000, so
     * false. A change at 1600 while that save ran leaves 1600 > 1500, so true.
     */
    private boolean needsSave() {
        // Both times come from System.currentTimeMillis. A confirmed save that started after the
        // last change makes this false until the next status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The broadcast helpers below each build one intent with CATEGORY_DEFAULT and send it through
     * broadcastManager; they differ only in action and extras.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners receive the error without a URL or
     * file name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URL goes in EXTRA_FILE, as in broadcastStatusChange, while the download broadcasts use
     * EXTRA_FROM_URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, which CacheItem.CacheState.valueOf turns back into the
     * constant.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * false when nothing is pending or the URL is null.
     */
    @SuppressWarnings("ConstantConditions")
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Creates the set on first use, since receivers set it to null when its last URL is removed;
     * adding a URL twice keeps one entry.
     */
    private void trackPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Creates the shared builder once; callers change its content text and progress before each
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The intent carries only the file name, so the map is registered under that name just before
     * the saver starts. savingName and savingTime are set before the start so that the saver
     * receiver can match the result and changes made during the save still count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheToSave == null) return;
        // don't start a second saver for the file that is being saved
        if (filename.equals(savingName)) return;

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cacheToSave);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);

        savingName = filename;
        savingTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Sets loadingName before the loader starts so the loader receiver can match a plain load's
     * result to it.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;

        // don't start a second loader for the file that is being loaded
        if (filename.equals(loadingName)) return;

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

        serviceIntent.putExtra(EXTRA_FILENAME, filename);

        loadingName = filename;
        startService(serviceIntent);

        // the queued file is being loaded now
        if (filename.equals(queuedName)) {
            queuedName = "";
        }
    }
}
