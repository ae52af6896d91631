/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by four
 * action intents, and reports each outcome through local broadcasts. Each step's status is kept in
 * an instance field and copied into private shared preferences, so other components can poll it
 * through the static read helpers. The loaded or expanded playlist sits in a static field shared
 * by every instance; expand and save read it, so a load or setCurrentPlaylist must supply it
 * first. A cancel intent is handled in onStartCommand on the main thread and sets volatile flags
 * that the worker checks after its long steps.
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

public class Audio496286_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, and getActionPrefix hands it out so receivers can
     * build their intent filters from it.
     */
    private final static String PACKAGE_PREFIX = "com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must use these
     * constants rather than build the keys from getActionPrefix.
     */
    private final static String EXTRA_PACKAGE_PREFIX = "com.mivorio.dev729177.app931464.PlaylistManager.";

    private final static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private final static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    private final static String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public final static String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "extra.STATUS";

    /**
     * Name of the private preferences file; the only key written into it is CFG_STATUS.
     */
    private final static String CFG_FILENAME = "com.mivorio.dev729177.app931464.Audio496286.PlaylistManager";
    private final static String CFG_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance in the process; replaced only by a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes expander and loader, and onStartCommand and onDestroy read them on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent; the load path checks it after loading, and the expand path
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio496286_PlaylistManager() {
        super("Audio496286_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so this intent
     * never yields STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored strings come from storeStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(CFG_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(CFG_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(CFG_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * absent; the status sent is whatever setStatus recorded just before.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader reported failure or cancellation without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment loading began.
                long now  = System.currentTimeMillis();

                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {

                    long age = now - loader.timestamp;
                    // Example: maxAge is one day (86400000) and the file's timestamp is two days
                    // old, so age is 172800000, above maxAge, and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE unless maxAge is 0
                    // or less.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                    result = playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, null or empty filename, or
     * an IOException all end at ERROR_SAVING with an error broadcast. Replacing the loader field
     * here means onDestroy leaves this loader running while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field and preferences together; commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(CFG_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(CFG_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A saving loader is left alone so the write is not cut short; any other running or pending
     * loader is marked cancelled, and a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                /*
                 * Ensure query wasn't cancelled
                 */
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is discarded. The expander check also catches a cancelled expansion
                    // left from an earlier intent in this instance.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist changes only here on the load path, so a
                        // failed or stale load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a stale, missing or unreadable file, or when the loader failed
                    // without an exception; EXTRA_STATUS tells receivers which.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist.id;

                    // The four array resources are read in parallel and handed to addTracks
                    // together.
                    int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the loaded playlist's id and title and then its
                            // description, link, author and image, so the expanded playlist keeps
                            // the same identity plus the new tracks.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(fileResourceId);
                                String[] titles = resources.getStringArray(titleResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(typeResourceId);

                                expander.description = loadedPlaylist.description;
                                expander.link = loadedPlaylist.link;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    /*
                     * Ensure task wasn't cancelled
                     */
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist, which becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the expanded broadcast, so receivers see EXPANDED before the
                        // status moves to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist means nothing to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist was ever loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy. The cancel intent is still queued afterwards, where
     * onHandleIntent ignores it; stopSelf then asks for the service to stop, which also runs
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
