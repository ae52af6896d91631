/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * job records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so other components can poll it through readStatus and the is-helpers, and each job reports its
 * outcome as a local broadcast. The last loaded or expanded playlist is kept in a static field,
 * which the expand and save jobs read. A cancel intent is acted on in onStartCommand on the main
 * thread by flagging the running loader or builder, and the worker checks those flags between
 * steps.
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

/**
 * Intents are queued and handled one at a time in onHandleIntent, but onStartCommand sees each
 * intent as soon as it arrives, which lets a cancel reach a job that is already running.
 */
public class Audio496312_PlaylistManager extends IntentService {
    // actions
    static final String ACTION_PREFIX = "com.mivorio.dev729177.app931464.Audio496312.PlaylistManager.action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    // broadcasts
    static final String BROADCAST_PREFIX = "com.mivorio.dev729177.app931464.Audio496312.PlaylistManager.broadcast.";
    /**
     * Every broadcast is sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.mivorio.dev729177.app931464.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less makes loadPlaylist accept a file of any age; when the extra is
     * absent the load job uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives a single service instance; sendLoadedBroadcast, sendExpandedBroadcast
     * and setCurrentPlaylist write it, and the expand and save jobs read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returned by getActionPrefix; it is ACTION_PREFIX without its trailing action segment.
     */
    private static final String PREFIX = "com.mivorio.dev729177.app931464.Audio496312.PlaylistManager.";

    /**
     * Key for the status in the same preferences file that readStatus and putStatus open by name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by the worker for each job and read from the main thread by onStartCommand and onDestroy
     * to cancel that job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio496312_PlaylistManager() {
        super("Audio496312_PlaylistManager");
    }

    /**
     * Sets max age to 0 so loadPlaylist accepts the file whatever its timestamp, instead of the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496312_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it reports the last job's state even when the service is not
     * running; UNKNOWN is returned only if no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev729177.app931464.Audio496312.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the built playlist, or null on cancel, failure, a stale file or an exception. Age
     * check example: a file stamped two hours ago with the one-day limit gives an age of 7,200,000
     * ms, within 86,400,000, so the playlist is FRESH; a timestamp in the future gives a negative
     * age and, with a positive limit, STALE. On cancel or hasFailed the status is left as the
     * caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist result = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the time spent loading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                } else {
                    // should we ignore this file if older than certain age?
                    long ageMilliseconds = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0L
                            || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        // build
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                return result;
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * On success the status becomes SAVED and a saved broadcast carries the filename; a null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,
                        filename
                );
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename,
                null);
    }

    /**
     * The field is updated first because the broadcast senders read it for EXTRA_STATUS; the
     * preferences copy serves readStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio496312_PlaylistManager.EXTRA_FILENAME, filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev729177.app931464.Audio496312.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so readStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this;
     * either id extra is left out when null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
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
     * These helpers read the persisted status, so a state such as EXPANDING stays reported until
     * the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while a save is under way, so the save is not cut short when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first so isLoadingOrExpanding reports true for the whole job,
                // including while the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME
                );
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,
                            null
                    );
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns, so a cancel that arrived meanwhile wins over
                    // any playlist the load produced.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null
                        );
                        return;
                    }
                }
                // The loaded broadcast also stores the playlist as current; the not-loaded
                // broadcast carries the status, which may be STALE, NOT_FOUND, ERROR_LOADING or
                // still LOADING if the loader failed without an exception.
                if (playlist != null) {
                    sendLoadedBroadcast(filename, playlist);
                } else {
                    sendNotLoadedBroadcast(filename);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the job works on one playlist even if the static field is
                // replaced while it runs.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME
                    );
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns saving off here; a null filename still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read, so a cancel already received skips
                    // the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id
                        );
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder gets only the id and title, so the remaining
                                // metadata is copied over from the current playlist below.
                                builder = new Playlist.PlaylistBuilder(playlist.id,
                                        playlist.title);
                                if (builder != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId
                                    );

                                    builder.description = playlist.description;
                                    builder.imageUrl = playlist.imageUrl;
                                    builder.author = playlist.author;
                                    builder.link = playlist.link;
                                    // The four arrays are passed side by side to addTracks, one
                                    // entry of each per track.
                                    expandedPlaylist = builder.addTracks(files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that lands during addTracks is checked here, after the build,
                    // and takes priority over its result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId
                        );
                        return;
                    }

                    // Order: status, then AudioService, then the broadcast, which replaces the
                    // current playlist, and last the optional save, whose SAVED or ERROR_SAVING
                    // status overwrites EXPANDED.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        sendExpandedBroadcast(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId
                        );
                    }
                    return;
                }
                // Reached only when there is no current playlist, so the error carries neither
                // filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first makes
                // isSavingOrExpanding true while the filename is read.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME
                );
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The filename is always put, even when null, unlike in sendErrorBroadcast.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(Audio496312_PlaylistManager.EXTRA_FILENAME, filename
            );
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread for every intent as it is delivered, before the intent is queued, so
     * a cancel sets the flags while another job is still in onHandleIntent. The cancel intent is
     * still passed on to the queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy running the cancel
            // checks again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
