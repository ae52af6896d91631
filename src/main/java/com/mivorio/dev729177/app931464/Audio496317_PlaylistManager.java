/*
 * Loads, expands and saves one shared playlist on a background worker thread and reports each
 * outcome with local broadcasts. Clients send intents whose action picks a branch in
 * onHandleIntent. onStartCommand runs first on the main thread, so a cancel request flags the
 * running loader or builder at once, before the intent is queued. Every status change goes through
 * setStatus, which writes both the volatile field and private shared preferences, so static
 * helpers can read the latest state without a service instance. The static currentPlaylist carries
 * the result of the last successful load or expand into later save and expand requests.
 */
package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496317_PlaylistManager extends IntentService {

    /**
     * Request actions that clients put on intents. onHandleIntent compares them with equals, so
     * any other action does nothing.
     */
    static final String ACTION_LOAD = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast constants, so getActionPrefix
     * does not match them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file and key that hold the status as its enum name, which readStatus
     * turns back into a PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance within the process. Load, expand and
     * setCurrentPlaylist write it, and save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status. The error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only onStartCommand sets this, always to true, and nothing shown resets it. For the rest of
     * this instance's life, load results are reported as cancelled and expand requests stop before
     * building.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link IntentService}.
     */
    public Audio496317_PlaylistManager() {
        super(Audio496317_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for this service. Max age 0 turns off the staleness check, so any
     * file that reads without error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio496317_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;

    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The first
     * three set their own status. On cancel or failure the status stays LOADING, as the caller set
     * it, and the caller decides what to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from when the request started
                // rather than after a slow read.
                long before = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A cached playlist older than maxAge (or from the future) counts as stale
                    long age = before - loader.timestamp;
                    // Example: maxAge 86400000 and a file written 90000000 ms before the request
                    // give an age of 90000000, which is above the limit, so the result is STALE
                    // and null. With maxAge 0 this test never passes.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so any activity or service can query it. Returns UNKNOWN when
     * nothing has been stored yet. valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later save and expand requests use, without changing the status
     * or sending a broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING. Wrapping the playlist in a new loader replaces the loader field, so a cancel
     * sent during the save targets it. onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist srcPlaylist, final String filename) {
        boolean saved = false;
        if (srcPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(srcPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Covers both the skipped-input path and the IOException path. Both end with the error
        // broadcast carrying ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then persists it. Because saveStatus commits synchronously, a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes before returning, unlike apply. Callers run on the worker thread, except for
     * code that may reach it from onDestroy.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name lets receivers tell which operation failed. Filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks re-read preferences rather than the field, so they work from any context and
     * whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this. onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load by setting its state directly, unless a save is in
     * progress, so a file write is not cut off. A pending or running build is always cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so even a bad request passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit (86400000 ms), but createLoadIntent always
                // sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals turns the result into CANCELLED_LOADING, even if
                    // loadPlaylist returned a playlist.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored only on success, so a failed or stale load leaves the
                                // previous playlist in place.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // Carries the status so receivers can tell STALE from NOT_FOUND or
                            // ERROR_LOADING. After a loader failure the status is still LOADING.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // If this intent indicates that the playlist should be saved after expanding,
                // save it to the filename specified in the extras of this intent.
                boolean saveAfterExpanding = false;
                // Set first so isExpanding and the other static checks report true for the whole
                // build.
                setStatus(PlaylistStatus.EXPANDING);

                String filename = "";

                Playlist srcPlaylist = getCurrentPlaylist();
                if (srcPlaylist != null) {
                    String playlistID = srcPlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is possible only when a non-empty filename was given and the
                    // save-after-expanding extra is true.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // Checked before any resource work, so a cancel that is already set skips the
                    // build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source id and name and copies its
                            // description, image, author and link. Only the tracks come from
                            // resources.
                            expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                // All four arrays are read before the builder starts, so a missing
                                // resource throws before any tracks are added.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = srcPlaylist.description;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.author = srcPlaylist.author;
                                expander.link = srcPlaylist.link;
                                playlist = expander
                                        .addTracks(filenames, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder's cancel flag wins over a built result, so a cancelled build is
                    // never broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the expanded playlist, before
                        // currentPlaylist is replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        // Runs in the same request after the expanded broadcast, so the status
                        // moves from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load, expand or setCurrentPlaylist left. If that is
                // null, savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = Audio496317_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any load or build that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is queued as well, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);    // Executes onHandleIntent
    }

}
