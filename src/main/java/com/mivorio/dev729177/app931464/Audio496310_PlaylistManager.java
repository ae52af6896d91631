/*
 * Runs playlist jobs (load, expand with extra tracks, save) as a background IntentService and
 * reports each outcome to the app through local broadcasts. Queued intents are handled one at a
 * time on the worker thread in onHandleIntent, while CANCEL is caught earlier in onStartCommand on
 * the main thread, so it can flag and stop a job that is already running. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can query progress
 * through the static readStatus helpers without binding to the service. The static currentPlaylist
 * is handed from step to step: a load sets it, an expand reads and replaces it, and a save writes
 * it out.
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
public class Audio496310_PlaylistManager extends IntentService {

  /**
   * Base of the action prefix returned by getActionPrefix.
   */
  private static final String PACKAGE_NAME = "com.mivorio.dev729177.app931464";
  /**
   * Preferences file that holds the persisted status under the key "STATUS", shared by
   * updateStatus and readStatus.
   */
  private static final String PREFS_NAME = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager";
  // Actions
  private static final String ACTION_LOAD_PLAYLIST     = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.action.LOAD";
  /**
   * Every ACTION_ and BROADCAST_ name starts with the prefix returned by getActionPrefix, so
   * callers can build matching names from it.
   */
  private static final String ACTION_EXPAND            = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST     = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL            = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.action.CANCEL";

  // Broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED           = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED         = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED            = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR                     = "com.mivorio.dev729177.app931464" + ".Audio496310.PlaylistManager.broadcast.ERROR";

  // Extras
  private static final String EXTRA_FILENAME                = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME";
  /**
   * The EXTRA_ keys use a different prefix from the actions, without the Audio496310 segment, and
   * are not covered by getActionPrefix.
   */
  private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS                  = "com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set on the main thread by CANCEL and read on the worker thread, so it is volatile to make the
   * write visible between threads.
   */
  private volatile boolean      cancelled;
  /**
   * Holds the loader of the current load or save, so that CANCEL and onDestroy can reach it from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistBuilder;

  private LocalBroadcastManager broadcastManager;

  /**
   * Last status written by updateStatus; sendError and the not-loaded broadcast report this value
   * as the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio496310_PlaylistManager() {
    super("Audio496310_PlaylistManager");
  }

  /**
   * Creates an intent to LOAD the given playlist file without any limit
   * on the age of the file.
   */
  static Intent createLoadIntent(final Context context, String filename) {
    // Uses an explicit component, so the intent reaches this service and is queued for
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
        Audio496310_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME",
        filename);
    // Zero turns off the age check in loadPlaylist; an intent without this extra gets one day
    // instead, the default read in onHandleIntent.
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0l);

    return intent;
  }

  /**
   * Loads the specified playlist file.
   *
   * @param filename
   * @param maxAgeMilliseconds Files older than this threshold value will not
   *                           be used; zero or less disables the check.
   * @return the loaded playlist, or null if it could not be loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
      // This local shadows the status field; the field changes only through updateStatus.
      PlaylistStatus status;
      Playlist newPlaylist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if(playlistLoader == null)
      return null;
    
    try {
      // Taken before load runs, so the age is measured from the start of the load and not from its
      // end.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // Cancelled or failed loads return null without a new status, leaving whatever the caller
      // last set, which for LOAD is LOADING.
      if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
          return null;
      // Example: with maxAge 86,400,000 (one day) and a timestamp two days before now, age is
      // 172,800,000, which exceeds the limit, so the file is STALE and null is returned; a
      // negative age (timestamp in the future) is STALE too.
      long age = now - playlistLoader.timestamp;
      if (maxAgeMilliseconds > 0
          && (age < 0 || age > maxAgeMilliseconds)) {
          status = PlaylistStatus.STALE;
          updateStatus(status);
          return newPlaylist;
      }
      newPlaylist = playlistLoader.getPlaylist(this);
      status = PlaylistStatus.FRESH;
      updateStatus(status);
        AudioService.onPlaylistLoaded(newPlaylist);
    }
    catch (FileNotFoundException e) {
        // Checked before IOException because FileNotFoundException is a subclass of it; this order
        // gives a missing file its own NOT_FOUND status.
        status = PlaylistStatus.NOT_FOUND;
        updateStatus(status);
    }
    catch (IOException e) {
      e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        updateStatus(status);
    }
      return newPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      String statusString = defaultStatus.name();
      PlaylistStatus status = defaultStatus;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
          if(prefs.contains("STATUS")) {
              statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
              status = PlaylistStatus.valueOf(statusString);
          }
      }
      return status;
  }

  /**
   * Gives receivers the shared start of every action and broadcast name declared above.
   */
  public static String getActionPrefix() {
      return PACKAGE_NAME + ".Audio496310.PlaylistManager.";
  }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
  public void onCreate() {
    super.onCreate();

    // All broadcasts are local, so only receivers registered through LocalBroadcastManager in this
    // app process get them.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while
    // onHandleIntent is still busy with an earlier job.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          // Setting the state directly marks the loader cancelled; loadPlaylist checks isCancelled
          // after load returns and onHandleIntent turns that into CANCELLED_LOADING.
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }

        // Stops the service, which brings onDestroy; the CANCEL intent itself still goes on to
        // super.onStartCommand.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

    @Override
  public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses the same field for
        // the save in progress.
        if(status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null) {
            if(playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
      super.onDestroy();
    }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // Like loadPlaylist, this local shadows the field; the not-loaded broadcast below
            // reads this.status to get the stored value.
            PlaylistStatus status = PlaylistStatus.LOADING;
            updateStatus(status);
        final String filename = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME");
        final long maxAge = intent
            .getLongExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails at once with ERROR_LOADING, and the error broadcast
        // carries no filename extra.
        if(filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_LOADING;
            updateStatus(status);
            sendError(filename, null);
            return;
        }

          Playlist playlist = loadPlaylist(filename, maxAge);
        // The checks run after loadPlaylist returns, so a cancel that arrives during the load is
        // reported as CANCELLED_LOADING and not as a normal result.
        if(cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            status = PlaylistStatus.CANCELLED_LOADING;
            updateStatus(status);
            sendError(filename, null);
            return;
        }

          // The playlist is stored as current before the broadcast is sent, so receivers calling
          // getCurrentPlaylist already see it.
          if(playlist != null) {
                  // Tell listeners the playlist has been loaded.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Automatically make the new playlist the shared playlist.
                  setCurrentPlaylist(playlist);

                  // add filename to intent
                  broadcastIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);

                  broadcastIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
          }

          // The STATUS extra tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or the
          // status left in place when the loader was cancelled or failed.
          if(playlist == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // tell caller why playlist could not be loaded
              broadcastIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS", this.status.name());
              // add filename to intent
              broadcastIntent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcastIntent);
          }
      }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist that an earlier load or setCurrentPlaylist call
                // stored as current; without one it reports ERROR_EXPANDING.
                PlaylistStatus status = PlaylistStatus.EXPANDING;
                updateStatus(status);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    updateStatus(status);
                    sendError(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                String playlistId = playlist.id;

                // Each of the four ids must name a string-array resource; a missing extra gives 0,
                // and getStringArray rejects that with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty save filename turns saving off; a null one follows the boolean extra
                // and then fails in savePlaylist with ERROR_SAVING.
                boolean saveRequest = ("".equals(saveFile)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    updateStatus(status);
                    sendError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        // The builder keeps the id and title of the source playlist, so the
                        // expanded playlist has the same id as the one it replaces.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (playlistBuilder != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            playlistBuilder.description = playlist.description;
                            playlistBuilder.imageUrl = playlist.imageUrl;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.link = playlist.link;
                            newPlaylist = playlistBuilder.addTracks(filenames, titles, descs, types).build();
                        }
                    }
                }

                // The builder may have been cancelled from onStartCommand while addTracks or build
                // ran.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    updateStatus(status);
                    sendError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    status = PlaylistStatus.EXPANDED;
                    updateStatus(status);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        // Tell listeners that the playlist was expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before listeners are
                        // told, the same order the load path uses.
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving starts only once the expanded broadcast has gone out, so listeners
                    // get EXPANDED before SAVED or a save error.
                    if (saveRequest) {
                        savePlaylist(newPlaylist, saveFile);
                    }
                }
                else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    updateStatus(status);
                    sendError(null, playlistId);
                }
        }
        else if(ACTION_SAVE_PLAYLIST.equals(action)) {
            PlaylistStatus status = PlaylistStatus.SAVING;
            updateStatus(status);
            // Saves whichever playlist is current when this intent is handled, since an earlier
            // LOAD or EXPAND in the queue may have replaced it.
            final Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
      }
    }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status;

        // A null playlist or a null or empty filename fails with ERROR_SAVING before any file is
        // written.
        if(playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            updateStatus(status);
            sendError(filename, null);
            return;
        }
        status = PlaylistStatus.SAVING;
        updateStatus(status);
        // A new loader wraps the playlist and is stored in the shared field; onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            status = PlaylistStatus.SAVED;
            updateStatus(status);
            sendPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            updateStatus(status);
            sendError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field keeps the status for this instance, and the preference keeps it for the static
        // readers.
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // add filename to intent
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if(prefsEditor == null)
            return;
        prefsEditor.putString(name, status.name());
        // commit writes synchronously, which is acceptable here because callers run on the worker
        // thread, and it makes the new status readable before the next step's broadcast.
        prefsEditor.commit();
    }

    /**
     * Reports the reason from the status field, so each caller sets the failure status through
     * updateStatus before calling this method.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // tell caller reason for error
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are optional; callers pass null for whichever one is not known at that
        // point.
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer also holds when asked from outside the running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during either a save or an expansion, because an expansion may go on to save its
     * result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
