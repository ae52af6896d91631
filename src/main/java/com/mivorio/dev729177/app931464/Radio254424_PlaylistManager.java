/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving a playlist to a file.
 * The intent action picks the branch in onHandleIntent. Results go out as local broadcasts to
 * receivers in the same process, carrying a filename, a playlist id or a status name. Each status
 * change is written synchronously to private SharedPreferences, so readStatus and the is* helpers
 * can check progress from elsewhere. The loaded or expanded playlist is kept in a static field
 * that later expand and save jobs use as input, so a load or expand must succeed first. A cancel
 * intent is handled in onStartCommand on the main thread, which is why the fields it touches are
 * volatile.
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

public class Radio254424_PlaylistManager extends IntentService {
	// Broadcast Actions
	public static String getActionPrefix(){
		return "com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.";
	}
	/**
	 * Outgoing broadcast actions all share the prefix from getActionPrefix, so receivers must
	 * register for these exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Actions - directed to intent service
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys shared by requests and broadcasts. For example, EXTRA_FILENAME names the file to
	 * load or save in a request, and the file involved in a broadcast.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.FILENAME", EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.PLAYLIST_ID", EXTRA_STATUS = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.STATUS", EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID", EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS", EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING", EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app931464.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives one service instance, which IntentService stops once its queue is
	 * empty. It is set just before the loaded and expanded broadcasts go out, and read by the
	 * expand and save jobs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructs a new Radio254424_PlaylistManager .
	 */
	public Radio254424_PlaylistManager() {
		super("Radio254424_PlaylistManager");
	}

	/**
	 * Without this helper's explicit 0, onHandleIntent falls back to a one-day max age and may
	 * report a valid file as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio254424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Builder for the running expand job, kept in a field so onStartCommand can cancel it from the
	 * main thread while the worker thread builds.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Status last set by this instance; the not-loaded and error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent in onStartCommand. Load and expand jobs check it and then report
	 * a cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The field is updated before the preference, so a broadcast sent right afterwards carries the
	 * same status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private volatile Playlist.PlaylistLoader loader;
	private static final String PREFERENCE_NAME = "com.mivorio.dev729177.app931464.Radio254424.PlaylistManager";

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored enum name is
	 * converted back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Each is* helper reads the persisted status, not the field, so it can be called without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns already sees
	 * the new value.
	 */
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is left alone while saving, so a save already under way is not marked
		// cancelled. A running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading if loading
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!= null && (expander.isRunning()
				|| expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing is queued for a null intent, so there is no job and no broadcast.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is missing; createLoadIntent always
			// sends 0, which skips the age check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			// A missing or empty filename fails at once with ERROR_LOADING, and the error
			// broadcast carries only the status.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = this.loadPlaylist(filename, maxAge);
				// The cancellation check runs after loading and wins over any result, so a
				// playlist that loaded while a cancel arrived is reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that
				// failed or was cancelled without an exception, which leaves LOADING. The
				// not-loaded broadcast sends that status so receivers can tell these cases apart.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// The static field is read once into a local, so a setCurrentPlaylist call elsewhere
			// cannot change the source partway through the job.
			Playlist source = currentPlaylist;
			Playlist playlist = null;
			if (source != null) {
				playlistId = source.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Each resource id defaults to 0 when its extra is missing. All four ids are passed to
			// getStringArray, so callers must supply real array ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveTo = intent.getStringExtra(EXTRA_FILENAME);
			// Example: if saveTo is null, !"".equals(null) is true, so the flag decides.
			// savePlaylist then rejects the null name and reports ERROR_SAVING. An empty name
			// turns saving off entirely.
			boolean saveAfterExpanding = !"".equals(saveTo) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else {
				Resources resources = null;
				if (source != null) {
					resources = getResources();
				}

				if (resources != null) {

					// The builder goes into the field before any tracks are added, so a cancel
					// arriving through onStartCommand can reach it during the build.
					expander = new Playlist.PlaylistBuilder(source.id, source.title);

					if (expander != null) {
						playlist = createExpandedPlaylistFromResources(
								filesResId, titlesResId, descriptionsResId,
								trackTypesResId, source, resources);
					}
				}
			}

			// A cancel that hit the builder during the build is reported as CANCELLED_EXPANDING,
			// even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed here, not the source one; it also becomes
				// current through broadcastPlaylistExpanded.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				// Saving runs after the expanded broadcast, so the SAVED or ERROR_SAVING status
				// that follows replaces EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(playlist, saveTo);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current. If none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String saveTo = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, saveTo);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * onStartCommand runs on the main thread for every start request before the intent is queued.
	 * This lets a cancel act on the job that is running instead of waiting behind it. The cancel
	 * intent is still passed to super, queued, and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get the action  if the intent is an action
		final String action = intent != null? intent.getAction() : null;	
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// if loading, cancel
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			// if expanding, cancel
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses the expander field as the builder, so onHandleIntent must assign it first. Description,
	 * image URL, author and link are copied from the source, then the four parallel resource
	 * arrays are added as tracks.
	 */
	private Playlist createExpandedPlaylistFromResources(int filesResId,
			int titlesResId, int descriptionsResId,
			int trackTypesResId, Playlist source, Resources resources) {
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		Playlist.PlaylistBuilder builder = expander;
		builder.description = source.description;
		builder.imageUrl = source.imageUrl;
		builder.author = source.author;
		builder.link = source.link;
		return builder.addTracks(files, titles, descriptions, trackTypes).build();
	}

	/**
	 * Needs a playlist and a non-empty name. If either is missing, or the save throws IOException,
	 * control falls through to ERROR_SAVING and an error broadcast with the filename. The new
	 * loader replaces any earlier load loader, and SAVING status keeps onDestroy from cancelling
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String to) {
		if (playlist != null && to != null && !"".equals(to)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, to);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(to);
				return;
			} catch (IOException e) {
				// broadcast error
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(to, null);
	}

	/**
	 * The time is read before load, so age counts from the start of the load. Example: with maxAge
	 * one day (86,400,000 ms) and a timestamp 90,000,000 ms before now, age is greater than
	 * maxAge, so the status is STALE and null is returned. A negative age, meaning a timestamp in
	 * the future, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// broadcasts it.
					AudioService.onPlaylistLoaded(result);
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
	 * Broadcast that a playlist was loaded.
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcasts the playlist to activities in this process.
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Unlike the loaded broadcast, this one carries the status name, because the reason for
	 * failure is only known from status.
	 */
	private void broadcastPlaylistNotLoaded(String attemptedFile) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, attemptedFile);
		// Broadcasts the failed load to activities in this process.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * As with loading, the playlist becomes current before the broadcast, so a later expand or
	 * save job works on the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcasts the playlist to activities in this process.
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the playlist saved to activities in this process.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast an error along with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the error to activities in this process.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
