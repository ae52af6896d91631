/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * as a local broadcast and records a status in a volatile field and in private SharedPreferences,
 * so other components can poll it through the static read helpers. Callers send intents whose
 * action is LOAD, EXPAND, SAVE or CANCEL. A successful LOAD or EXPAND replaces the static
 * currentPlaylist, and EXPAND and SAVE read it, so they work on whatever an earlier request left
 * there. CANCEL is caught on the main thread in onStartCommand, which flags the active loader or
 * builder and stops the service.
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

public class Audio496315_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";
    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS="com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS,
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so the loaded or expanded playlist outlives any single service instance, which an
	 * IntentService stops once its queue drains.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,  null, context, Audio496315_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values are enum names written by
     * saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so they report the last status any instance set,
     * even after that instance was destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Audio496315_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio496315_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast goes through this manager, and the framework runs onCreate before any
        // intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
	    // While the status is SAVING the loader is left alone. Otherwise a running or pending
	    // loader is marked CANCELLED by setting its state directly.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (builder != null && (builder.isRunning() || builder.isPending())) {
	        builder.cancel();
	    }
		super.onDestroy();
	}

	// Called once per request
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day count as stale; createLoadIntent
                // always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If the service flag, the loader or a builder left over from an earlier
                    // expand reports cancellation, the result is dropped and CANCELLED_LOADING is
                    // broadcast instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING as
                            // set in loadPlaylist, or still LOADING when the loader reported
                            // failure without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
				Playlist playlist = null;
				// Read once into a local, so a later change to the static field does not switch
				// the source partway through the expand.
				Playlist playlistSource = currentPlaylist;
				if (playlistSource != null) {
					playlistId = playlistSource.id;
                    // Callers must supply all four array ids. A missing one stays 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename)==false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
					} else if (playlistSource != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so CANCEL and onDestroy can reach the build while it
							// runs.
							builder = new Playlist.PlaylistBuilder(
									playlistSource.id, playlistSource.title
									);
							if (builder != null) {
								String[] titles = null,
									files = null,
									trackTypes = null,
									descriptions = null;
								
								// The four arrays are passed to addTracks in the order files,
								// titles, descriptions, trackTypes.
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Metadata is copied from the source playlist, so the expanded one
								// keeps its id, name, author, link, image and description.
								builder.author = playlistSource.author;
								builder.link = playlistSource.link;
								builder.imageUrl = playlistSource.imageUrl;
								builder.description = playlistSource.description;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
                    // A cancel that reached the builder during the build wins over any playlist it
                    // returned.
                    if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new expanded playlist, not the source
                        // one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source. The builder was given the
                            // source id, so the broadcast id matches the one from the load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // This runs on the same worker thread after the expand broadcast,
                            // moving the status through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
                    return;
				} else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread, while the
			// worker thread may be busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread while onHandleIntent may be running on the worker thread,
                // which is why the flag and the loader and builder fields are volatile.
                cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
                    builder.cancel();
				}

                // Now force this service to finish
                stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
		// it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading, so a CANCEL arriving during load() can flag this
        // loader.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before load(), so age is measured from when the request
                // started, not from when loading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status;
                // onHandleIntent decides what to broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000, so STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here, leaving the status as NOT_FOUND or ERROR_LOADING and
            // returning null.
            this.setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and the
        // given filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load's loader with one that wraps the playlist. onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // Reached only when save() threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, called right after, reads the new status.
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, which each caller sets just before calling this, so
        // receivers can tell a cancellation from an error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
