/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can report progress without a service instance. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name, and a loaded or expanded playlist is kept in a
 * static field. A CANCEL intent is acted on in onStartCommand on the main thread, which flags
 * cancellation, cancels the live loader and builder, and stops the service.
 */
package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * <p/>
 * Helper methods are available for starting the service with the appropriate
 * parameters.
 */
public class Audio496327_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name is what error and not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the current playlist, in a static variable, so it can be
     * retrieved by service clients.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are replaced by each LOAD, SAVE or EXPAND request and are cancelled from the main
     * thread by onStartCommand and onDestroy, so they are volatile and outlive the request that
     * created them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by onStartCommand for a CANCEL intent; LOAD and EXPAND handling read it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    // Broadcast manager to send intents
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audio496327_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio496327_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without
     * checking its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.LOAD", null, context, Audio496327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets a one-day default in onHandleIntent instead.
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    // Invoked from the onHandleIntent() method when the action is LOAD.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns the playlist only on a successful, fresh load and null otherwise, with the
        // status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the loader was
        // cancelled or failed.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long age = now - loader.timestamp;

                        // With maxAgeMillis of 86,400,000 (one day) and a timestamp two days old,
                        // age is 172,800,000, which exceeds the limit, so the result is STALE and
                        // null; a negative age, meaning a timestamp in the future, also counts as
                        // stale.
                        if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the playlist as
                            // current and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status persisted by saveStatusPref, so any context can check it; it returns
     * UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // Stored values are enum names written by saveStatusPref, which is what valueOf needs
            // to parse them back.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        // The action and broadcast strings used in this class start with this prefix; the extra
        // keys do not.
        return "com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.";
    }

    /**
     * Stores the given playlist as the current playlist.
     *
     * @param playlist The playlist to be stored in the current playlist holder variable
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it is shared across service instances; EXPAND reads it as the
        // template and SAVE writes it out.
        currentPlaylist = playlist;
    }

    // Invoked for the SAVE action and, when requested, after expanding a playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // A failed write falls through to the same ERROR_SAVING status and error broadcast
                // as bad arguments.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the persisted copy feeds readStatus and
        // the static is-checks.
        this.status = status;
        saveStatusPref("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to its next step or broadcast.
                editor.commit();
            }
        }
    }


    /**
     * In every caller here, setStatus runs first, so the status sent tells receivers which failure
     * happened; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Each step overwrites the persisted status, so these checks reflect only the latest step.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // After an EXPAND that saves, the status moves from EXPANDED to SAVING, so this returns
        // true during the save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this manager, and the framework runs onCreate before any
        // intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If it is saving, let it finish. If it is loading, interrupt it
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist and
                    // onHandleIntent check isCancelled afterwards.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, including during a save.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0 to skip
                // the age check.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading returns, so a playlist that loaded
                // successfully is discarded; since expander outlives its request, a builder
                // cancelled during an earlier EXPAND also counts here.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // We have a new playlist, so set the current playlist object to that
                    if (playlist != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        responseIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
                        responseIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader was cancelled or failed.
                    responseIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS", status.name());
                    responseIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Use the current playlist as the template
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist != null) {
                    String id = templatePlaylist.id;
                    // Each resource id defaults to 0 when absent, so the caller must supply all
                    // four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME");
                    // An empty filename always disables saving; a null filename can still request
                    // it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the build stops here without creating a
                    // builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        // Expand the playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Load the list of files
                            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The new playlist keeps the template's id, title, description, image,
                                // author and link. Only the tracks come from the resource
                                // arrays.
                                expander.description = templatePlaylist.description;
                                expander.imageUrl = templatePlaylist.imageUrl;
                                expander.author = templatePlaylist.author;
                                expander.link = templatePlaylist.link;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build is reported even if build returned a playlist, and
                    // that playlist is not stored.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The callback gets the expanded playlist, the one stored as current
                            // just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as current before the broadcast so receivers can fetch it
                                // immediately.
                                currentPlaylist = playlist;
                                responseIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // With no current playlist to use as a template, the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again when its arguments are valid; a missing current
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
        // still be busy with an earlier request, so cancellation reaches the running loader or
        // builder.
        if ((intent != null) && "com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation unless a
            // save is in progress.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent then
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
