/*
 * Runs playlist work (loading from a file, expanding the current playlist with tracks from
 * string-array resources, and saving to a file) one request at a time on the IntentService worker
 * thread, selected by the intent action. Each step records a PlaylistStatus through setStatus,
 * which also writes it to private shared preferences so other components can poll it through
 * readStatus and the is... helpers without a service instance. Outcomes go out as local
 * broadcasts, while the playlist itself travels through the static currentPlaylist, which is
 * always set before the broadcast is sent. A CANCEL request is acted on in onStartCommand on the
 * main thread, not on the queue, so it can reach a load or expansion already in progress. EXPAND
 * and SAVE both work on currentPlaylist, so a load or setCurrentPlaylist has to come first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio254425_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names; the extras use the separate EXTRA_PREFIX,
	 * so a receiver must match each group with its own prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev729177.app931464.PlaylistManager.";
	/**
	 * Preferences file that holds the single "STATUS" entry written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev729177.app931464.Radio254425.PlaylistManager";
	
	// Private actions
	private static final String ACTION_LOAD	= PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	// Private Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR	= PACKAGE_PREFIX + "broadcast.ERROR";
	
	// Private extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
	 * onHandleIntent falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
	 * saved right after the EXPANDED broadcast.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Tasks
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Both task fields are written on the worker thread and read or cancelled from onStartCommand
	 * and onDestroy on the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	
	// Status of operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancelled?
	private volatile boolean cancelled;
	
	// Currently loaded playlist
	private static Playlist currentPlaylist;
	

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio254425_PlaylistManager() {
        super("Radio254425_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	// The broadcast manager must exist before any request is handled, because every outcome is
    	// reported through it.
    	super.onCreate();
    	
    	// Get local broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs when the service stops, either after the queue drains or after stopSelf from a CANCEL,
     * and stops any loader or builder still working.
     */
    @Override
    public void onDestroy() {
    	
    	// If doing anything other than saving, we can interrupt tasks now
    	if (status != PlaylistStatus.SAVING) {

    		// If loading asynchronously, the task needs to be notified
    		// that the operation is being cancelled.
    		if (loadTask != null) {
        		// savePlaylist reuses loadTask, so the SAVING check above keeps a save in progress
        		// from being marked cancelled.
        		if (loadTask.isRunning() || loadTask.isPending()) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
    		}
    	}
    	
    	// If expanding, cancel the task
    	if (expandTask != null) {
    		if (expandTask.isRunning() || expandTask.isPending()) {
    			expandTask.cancel();
    		}
    	}
    	
    	// Call base class
    	super.onDestroy();
    }    
    
	/**
	 * Creates an intent that makes this service load the playlist from the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Sends a maximum age of 0, so a file loaded through this intent is never rejected as
		// stale.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio254425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// No maximum age is checked for this playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}	

	/**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
		Playlist playlist = null;

		// A new loader replaces any earlier one, so a CANCEL aimed at loadTask always reaches the
		// current request.
		loadTask = new Playlist.PlaylistLoader();
    	if (loadTask != null) {
    		try {
    			// The time is taken before loading, so the age compares the file timestamp with
    			// the moment the request began and ignores how long the load took.
    			long now = System.currentTimeMillis();
    			
    			// Load from file
    			loadTask.load(this, filename);
    	    	// A cancelled or failed load leaves the status at LOADING and returns null; the
    	    	// caller then reports the cancellation or a not-loaded broadcast.
    	    	if (loadTask.isCancelled() || loadTask.hasFailed()) {
    	    		// Was cancelled or failed
    	    		
    	    	} else {
    	    		// File loaded
    	    		
    	    		// Check age
    	    		long age =  now - loadTask.timestamp;
    	    		// Example: with a maximum of 86,400,000 ms (one day) and a timestamp
    	    		// 90,000,000 ms old, the age exceeds the limit and the status becomes STALE. A
    	    		// timestamp in the future (negative age) is also treated as stale, and a
    	    		// maximum of 0 skips the check.
    	    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    	    			// Too old!
    	    			status = PlaylistStatus.STALE;
    	    			setStatus(status);
    	    		} else {

    	    			// File loaded and is not too old, so make playlist instance
    	    			playlist = loadTask.getPlaylist(this);
    	    			// Only this branch produces a non-null result; the stale, not-found, I/O
    	    			// error, cancelled and failed cases all return null.
    	    			status = PlaylistStatus.FRESH;
    	    			setStatus(status);

    	    			// Notify audio service
    	    			AudioService.onPlaylistLoaded(playlist);
    	    		}
    	    	}
    		} catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the not-loaded broadcast can tell the two apart.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);

    		} catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
    	}
    	    	
    	return playlist;
    }

    /**
     * Reads the status last persisted by any instance of this service, and returns UNKNOWN when no
     * status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	String statusKey = "STATUS";
        	if (prefs.contains(statusKey)) {
        		// The stored string is turned back into an enum constant by name, so it has to be
        		// a name written by saveStatus.
        		status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return status;
	}

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code supply the source playlist for a later EXPAND or SAVE without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
    
    /**
     * Handle action SAVE in the provided background thread
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty playlist or filename fails at once with ERROR_SAVING, and the filename,
    	// possibly null, goes into the error broadcast.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		status = PlaylistStatus.ERROR_SAVING;
    		setStatus(status);
    		broadcastError(filename, null);
    		return;
    	}

		// Start saving
		status = PlaylistStatus.SAVING;
		setStatus(status);

		// Save to file
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
    	try {
			// The loader is built around the given playlist, and only an IOException is caught; on
			// success SAVED is broadcast with the filename and the method returns early.
			loadTask.save(this, filename);
			status = PlaylistStatus.SAVED;
			setStatus(status);

			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
    }

	/**
	 * Keeps the in-memory field, which broadcastError and the not-loaded broadcast read, the same
	 * as the persisted value that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	// Save to preferences
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously on the worker thread, so the status is stored before
        		// the next step of the request runs.
        		editor.commit();
        	}        	
        }
	}
	
	/**
	 * The error broadcast always carries the current status name, which tells receivers the kind
	 * of failure, for example ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING; the filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not a live instance, so a status left by a service
	 * that has stopped is still reported.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
	}

    /**
     * Handles one queued request at a time on the worker thread; the CANCEL branch does nothing
     * here because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		status = PlaylistStatus.LOADING;
        		// LOADING is persisted before any validation, so isLoadingOrExpanding reports true
        		// for the whole request.
        		setStatus(status);
            	
            	// Extract input parameters
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no max-age extra, the default is one day; createLoadIntent always sends 0,
            	// which disables the check.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// An empty or absent filename ends the request with ERROR_LOADING and an error
            	// broadcast, and no not-loaded broadcast is sent.
            	if (filename == null || "".equals(filename)) {
            		status = PlaylistStatus.ERROR_LOADING;
            		setStatus(status);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Load from file
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	
            	// Check if cancelled
            	if (cancelled
            			|| (loadTask != null && loadTask.isCancelled())
            			|| (expandTask != null && expandTask.isCancelled())) {
            		// Cancellation is checked before the null-playlist test, so a cancelled load
            		// is reported as CANCELLED_LOADING through the error broadcast, not as a plain
            		// not-loaded broadcast.
            		status = PlaylistStatus.CANCELLED_LOADING;
            		setStatus(status);

            		// Report error
            		broadcastError(filename, null);
            		return;
            	}
            	
            	// Was operation succesful?
            	if (playlist != null) {
            		if (playlist != null) {
            			
                		// Create intent
                		Intent broadcast = new Intent();
                		// currentPlaylist is assigned before sendBroadcast, so a receiver that
                		// calls getCurrentPlaylist sees the new playlist.
                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		
                		// Send playlist via static object
                		currentPlaylist = playlist;
                		
                		// Send playlist ID
                		broadcast.putExtra(EXTRA_FILENAME, filename);
        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        				// Notify success
                		broadcastManager.sendBroadcast(broadcast);
            		}
            		return;
            	}
            	
            	// Report error
        		Intent broadcast = new Intent();
        		// The status sent here tells receivers why nothing was loaded: STALE, NOT_FOUND or
        		// ERROR_LOADING, or LOADING when the loader failed or was cancelled without
        		// throwing.
        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcast.putExtra(EXTRA_STATUS, status.name());
        		broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
        		
            } else if (ACTION_EXPAND.equals(action)) {

        		// Start expanding
        		status = PlaylistStatus.EXPANDING;
        		setStatus(status);
            	    
        		// Get playlist
        		Playlist playlist = null;
        		// Expansion always starts from the shared current playlist; when there is none,
        		// the request ends with ERROR_EXPANDING and no playlist ID.
        		Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;

					// Extract input parameters
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String destFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, and the save step then reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpand = !"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            // Load from resource
					if (cancelled) {
                		// A CANCEL received before this point stops the request before the builder
                		// is created.
                		status = PlaylistStatus.CANCELLED_EXPANDING;
                		setStatus(status);

                		// Report error
                		broadcastError(null, playlistId);
                		return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
					        	// The new playlist keeps the source ID and title, and the lines
					        	// below copy the description, image URL, author and link; only the
					        	// track list comes from the resource arrays.
					        	expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    			if (expandTask != null) {
                    				String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
		        		    		expandTask.description = sourcePlaylist.description;
		        		    		expandTask.imageUrl = sourcePlaylist.imageUrl;
		        		    		expandTask.author = sourcePlaylist.author;
		        		    		expandTask.link = sourcePlaylist.link;
		        		    		playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Check if cancelled
					if (expandTask != null && expandTask.isCancelled()) {
                		// Covers a cancel that arrives while tracks are being added or built.
                		status = PlaylistStatus.CANCELLED_EXPANDING;
                		setStatus(status);

                		// Report error
                		broadcastError(null, playlistId);
                		return;
					}
	            	
	            	// If successful
	            	if (playlist != null) {
	            		// Update status
	            		status = PlaylistStatus.EXPANDED;
	            		// EXPANDED is persisted and the audio service notified before
	            		// currentPlaylist is replaced and the broadcast goes out.
	            		setStatus(status);

	            		// Notify audio service
	        			AudioService.onPlaylistExpanded(playlist);
	            		
	            		// Create intent
	            		if (playlist != null) {
	            			
	                		// Tell listeners that new playlist has been constructed
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		
	                		// Send playlist via static object
	                		currentPlaylist = playlist;
	                		
	                		// Send playlist ID
	        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	        				// Notify success
	                		broadcastManager.sendBroadcast(broadcast);
	            		}

	            		// Now save
	            		if (saveAfterExpand) {
	            			// Saving moves the status on from EXPANDED to SAVING and then to SAVED
	            			// or ERROR_SAVING.
	            			savePlaylist(playlist, destFilename);
	            		}	            		
	            		return;
	            	}

	        		status = PlaylistStatus.ERROR_EXPANDING;
	        		setStatus(status);
	        		broadcastError(null, playlistId);
	        		return;
            	}

        		status = PlaylistStatus.ERROR_EXPANDING;
        		setStatus(status);
        		broadcastError(null, null);
        		return;

            } else if (ACTION_SAVE.equals(action)) {

        		// savePlaylist validates its arguments and sets SAVING again; an invalid input
        		// still moves this status to ERROR_SAVING.
        		status = PlaylistStatus.SAVING;
        		setStatus(status);

            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	return;

            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here; cancelling is handled in onStartCommand().
            }         
        }
    }

    /*
     * If the cancel action received, instigate a cancel operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, which is what lets a
            // cancel reach a task the worker thread is already running.
            if (ACTION_CANCEL.equals(action)) {
            	// The flag stays set for the rest of this service instance and is checked by both
            	// the load and expand branches.
            	cancelled = true;
        		if (loadTask != null) {
            		// Cancel loading
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
            	if (expandTask != null) {
            		expandTask.cancel();
            	}
        		// Stopping the service also runs onDestroy, which cancels the tasks a second time
        		// unless a save is in progress.
        		this.stopSelf();
    		}
    	}
    	
		// The CANCEL intent is still queued by the superclass, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
