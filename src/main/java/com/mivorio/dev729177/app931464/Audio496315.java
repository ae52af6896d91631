/*
 * Shows a list of audio tracks and drives playback through a bound audio service, sending it
 * intents whose actions the service itself supplies. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service; the outcome arrives as
 * local broadcasts, which receivers registered in `onStart` and removed in `onStop` turn into the
 * `playlist` field, the list adapter and the service's playlist. A per-row context menu sends each
 * action by group ID: set as ringtone, notification or alarm (after write-settings and storage
 * permission steps), share, download, delete, and track info. Track info shows progress dialog 3
 * while a background lookup fills the `track*` fields, then shows info dialog 2. Dialog, refresh
 * and lookup state is saved in the instance Bundle so a recreated activity can resume it.
 */
package com.mivorio.dev729177.app931464;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev729177.app931464.Playlist.AdvanceMode;
import com.mivorio.dev729177.app931464.Playlist.PlaylistBuilder;
import com.mivorio.dev729177.app931464.Playlist.PlaylistSource;
import com.mivorio.dev729177.app931464.Playlist.RepeatMode;
import com.mivorio.dev729177.app931464.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener handed to `PlaylistAdapter` in `refreshList`.
 */
public class Audio496315 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Private preferences file that holds only `REPEAT_MODE`, written by `setRepeatMode` and read by
   * `loadRepeatMode`. The list scroll position goes to the separate `getPreferences` file instead.
   */
  private static final String PREFS_NAME = "com.mivorio.dev729177.app931464.SoundBoardActivity";

  private static boolean firstRun = true;
  /**
   * Static, so every instance of this activity shares it; only `isParentReachable` uses it.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

  private LocalBroadcastManager broadcastManager;
  /**
   * Passed to `ActivityIntentFactory.getAppName` when share text falls back to the app name.
   */
  int accentColor = -1;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * Inflated when dialog 2 is created; `onPrepareDialog` fills it and `onSaveInstanceState` reads
   * its scroll offset from it.
   */
  View infoView;
  /**
   * Scroll offset of the description area, saved in the Bundle and reapplied by a posted scroll
   * when dialog 2 is prepared.
   */
  int infoScrollY;
  /**
   * True while dialog 2 is meant to be visible. Its button and cancel listeners clear it, and a
   * true value on restore forces the playlist load to use age limit 0.
   */
  boolean showingTrackInfo;

  /**
   * The running metadata lookup. It is cancelled when dialog 3 is cancelled or the activity is
   * destroyed, and cleared when a result arrives.
   */
  AsyncWorker trackInfoTask;
  /**
   * Item whose info dialog 3 is fetching; `onPrepareDialog` reads it to choose the lookup, and it
   * is saved as a Parcelable so an interrupted lookup can restart.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Holds the text passed to the stream listener's `onError` for codes -3 and -1.
   * `isDifferentFromLastBad` compares a stream URI against it to skip a repeated lookup, and it is
   * saved in the Bundle.
   */
  volatile String lastBadHtml;

  /**
   * Values shown in dialog 2, filled by the lookup callbacks and saved in the Bundle; an empty or
   * null value hides that section.
   */
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  String trackTitle;

  /**
   * Pending set-as-sound request: type 1 is ringtone, 2 notification, 3 alarm, and -1 means none.
   * The type also serves as the request code for the runtime permission request.
   */
  private int permissionType = -1;
  /**
   * List index the pending request applies to, or -1; it is read back after the permission or
   * settings screen returns.
   */
  private int permissionTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeIconColor = 0xDFFFFFFF;
  private int inactiveIconColor = 0xDFFFFFFF;
  /**
   * True between `onServiceConnected` and disconnect or `onStop` unbinding.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is started so `onStart` does not bind twice before the connection
   * callback arrives.
   */
  private boolean bindRequested = false;
  /**
   * These flags gate both the context-menu entries and the matching group handlers. None is
   * reassigned here, so with `shareAllowed` false the share entry is never added and group 4 does
   * nothing.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean shareIconVisible = false;
  /**
   * Visibility phase toggled on each `blinkTimer` tick.
   */
  private boolean blinkState = false;
  /**
   * Dropped when the cache connection is lost.
   */
  private CacheState cacheConnectionHolder;
  /**
   * Set true when the activity hands over a non-configuration instance (a configuration change)
   * and false again in `onPause`. While true, `onDestroy` and `onUserLeaveHint` leave playback
   * running.
   */
  private boolean retainingInstance;
  /**
   * Created with the activity, so posted runnables run on the main thread; used to defer dialog
   * changes out of `onPrepareDialog`.
   */
  private final Handler handler = new Handler();
  /**
   * Asks for track 0 to play once both the playlist and the service are ready; it is cleared in
   * `onCreate` and by whichever path starts playback.
   */
  private boolean autoPlayPending;
  /**
   * True when the resource arrays need expanding by the playlist manager; it decides between
   * manager loading and direct building, and whether `onStop` saves.
   */
  private boolean playlistExpandable;
  /**
   * Refresh menu item captured in `onCreateOptionsMenu`; null when the menu has not been built or
   * the item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before `refreshItem` existed, so `onCreateOptionsMenu` can
   * apply it.
   */
  private boolean startProgressOnReady;
  /**
   * Keeps the refresh item in the options menu; otherwise `onCreateOptionsMenu` removes it.
   */
  private boolean refreshNeeded;
  /**
   * Track index from the launching intent's `AutoPlayTrack` extra, -1 for none; consumed by the
   * service connection or `refreshList`.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation recorded in `onCreate`. `onPause` compares against it to tell a rotation from
   * leaving the screen.
   */
  private int displayRotationValue = -1;

  /**
   * The list shown in the recycler. It may be replaced by the service's instance or by the
   * manager's loaded playlist, and the adapter is then rebound.
   */
  private Playlist playlist;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean cacheBound;
  /**
   * Background pass that reconciles cache entries with files on disk and with playback state;
   * cancelled in `onStop`.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheService cacheService;

  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Last status message, saved in the Bundle and re-shown in `onCreate`.
   */
  private String statusText;
  private TextView trackTitleView;
  private int toolbarColor;
  private AudioService audioService;

  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Binding to the audio service reconciles playlists: an empty service gets this activity's list,
   * and a service already holding the same playlist supplies its own instance so the local list
   * shows the service's current track. Any pending auto-play then starts.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is a `ServiceBinder` holding a reference whose `get()` can return null, which
      // the null check that follows handles.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist svcPlaylist = audioService.getPlaylist();
        // The service has nothing loaded, so it takes this playlist without starting playback.
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setPlayWhenReady(false);
        } else {
          // Same playlist already in the service: the activity adopts the service's object so
          // index and player state are shared, and rebinds the adapter to it.
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // An explicit `AutoPlayTrack` from the launching intent wins over `autoPlayPending`. Both
        // flags are cleared so the connection callback does not start playback twice.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service is asked to merge and delete `audio_cache.dat` before being pointed at
      // this activity's own cache file, in that order.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      cacheService.requestMergeAndDelete("audio_cache.dat");
      cacheService.setCurrentFilename("Audio496315_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // `cacheConnectionHolder` describes the bound cache service, so it is dropped when that connection is
      // lost.
      cacheConnectionHolder = null;
    }
  };

  // Toggles the visibility of the current time label.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // The label is shown when the flag is true and then the flag flips, so successive ticks
        // alternate shown and hidden.
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  // Updates the seek bar and time label once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service reports none; the label then reads `0:00`.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Reschedules itself one second later only while playing, so pausing or stopping ends
          // the loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds `Title (artist, album, year)` leaving out empty parts and commas, appends the URI when
   * the item has a shareable one, and wraps the result in `listening_to`. For example, title
   * "Song", no artist, album "A" and year "1999" give "Song (A, 1999)". With no title the URI
   * alone is used.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";

    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // Parentheses are added only when at least one of artist, album or year is present, so a
        // bare title stays unchanged.
        if (hasArtist || hasAlbum || hasYear) {
          String extra = title + " (";
          if (hasArtist) {
            extra += artist;
            if (hasAlbum) {
              extra += ", " + album;
            }
            if (hasYear) {
              extra += ", " + year;
            }
          } else if (hasAlbum) {
            extra += album;
            if (hasYear) {
              extra += ", " + year;
            }
          } else if (hasYear) {
            extra += year;
          }
          extra += ")";

          title = extra;
        }

        if (item.hasShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        nowPlaying = title;
      } else {
        // Without a title the URI is used; when it is also empty, `nowPlaying` stays empty but is
        // still wrapped in `listening_to`.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }

    String text = getString(R.string.listening_to, nowPlaying);
    return text;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes back from the system write-settings screen opened by
    // `requestWriteSettings`. If the permission is now granted and a request is still pending, the
    // flow continues to the storage check; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionType != -1) && (permissionTrackIndex != -1)) {
          ensureWritePermission(permissionType, permissionTrackIndex);
        }
      } else {
        permissionType = -1;
        permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play first hands the service this playlist, then sends the play action with the current
      // index, or 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int idx = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", idx);
          intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist it moves tracks itself; otherwise only the local
        // current index moves and the rows are redrawn to show it.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            int errResId = R.string.error_no_playlist;
            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            // `MANUAL` marks a user-requested advance, as opposed to one at track end.
            playlist.next(AdvanceMode.MANUAL);

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            int errResId = R.string.error_no_playlist;
            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          mode = ShuffleMode.SHUFFLE;
          int msgId = R.string.audio_shuffle_is_on;
          String message = getString(msgId);
        } else {
          mode = ShuffleMode.SEQUENTIAL;
          int msgId = R.string.audio_shuffle_is_off;
          String message = getString(msgId);
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode mode = getRepeatMode();
        // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing it
        // and showing the matching message through `setRepeatMode`.
        switch (mode) {
          case OFF: {
            mode = RepeatMode.ONE_TRACK;
            int msgId = R.string.repeating_current_song;
            String message = getString(msgId);
            setRepeatMode(mode, message);
          } break;

          case ONE_TRACK: {
            mode = RepeatMode.ALL_TRACKS;
            int msgId = R.string.repeating_all_songs;
            String message = getString(msgId);
            setRepeatMode(mode, message);
          } break;

          case ALL_TRACKS: {
            mode = RepeatMode.OFF;
            int msgId = R.string.repeat_is_off;
            String message = getString(msgId);
            setRepeatMode(mode, message);
          } break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Each menu item's ID carries the list index of the row it was built for, and its group ID
    // selects the action. Groups 1 to 4 match the items added in `onCreateItemContextMenu`.
    int id = item.getItemId();
    // Items without a row index belong to the base activity's menu handling.
    if (id == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    boolean logEvent = false;
    int listIndex = id;

    int groupId = item.getGroupId();

    // The group ID identifies which context menu action was chosen.
    switch (groupId) {
      // Groups 1 to 3 set the row as ringtone, notification or alarm sound. The write-settings
      // permission is checked first; without it `requestWriteSettings` asks the user, and
      // `onActivityResult` resumes the flow with the stored type and index.
      case 1: {
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureWritePermission(1, listIndex);
          } else {
            requestWriteSettings(1, listIndex);
          }
        }
      } break;

      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureWritePermission(2, listIndex);
          } else {
            requestWriteSettings(2, listIndex);
          }
        }
      } break;

      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureWritePermission(3, listIndex);
          } else {
            requestWriteSettings(3, listIndex);
          }
        }
      } break;

      // Shares the row's description text as plain text; a missing playlist or item shows an error
      // toast and no chooser starts.
      case 4: {
        if (shareAllowed) {
          int errResId = 0;
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
              String nowPlaying = getNowPlayingText(audioItem);

              if (nowPlaying.length() == 0) {
                // Nothing is playing. Use the activity title as default text.
                String title = ActivityIntentFactory.getAppName(this, accentColor);
                nowPlaying = getString(R.string.listening_to, title);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              errResId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
            }
          } else {
            errResId = R.string.error_no_playlist;
            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
      } break;

      // Pause applies only when the service plays this playlist and the row is its current track;
      // other rows are ignored.
      case 16: {
        if ((audioService != null) && (playlist != null)) {
          boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
          if (valid) {
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      } break;

      case 17: {
        if ((audioService != null) && (playlist != null)) {
          boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
          if (valid) {
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      } break;

      // Rewinds to the start. For the playing row the service seeks to 0 and the cached position
      // is reset; for any other row only the cached position is reset, which needs a connected
      // cache service. The rows are redrawn only when something changed.
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
          if (valid) {
            audioService.playerType = 1;
            audioService.setPlayWhenReady(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              String url = playlist.getItemUri(listIndex);
              cacheService.setPosition(url, 0);
            }
            changed = true;
          } else {
            if (cacheService != null) {
              String url = playlist.getItemUri(listIndex);
              cacheService.setPosition(url, 0);
              changed = true;
            }
          }

          if (changed) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } break;

      // Download then play: a play PendingIntent carrying the track index, playlist ID, manager
      // prefix, optional title and a PendingIntent that reloads the playlist file is given to the
      // cache service, which can fire it once the download is done. Live streams and items that
      // are not downloadable are skipped.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(listIndex);
          boolean valid = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
          if (valid) {
            // Each PendingIntent gets a fresh request code; with flags 0 a matching earlier
            // PendingIntent would otherwise be returned with its old extras.
            int reqId = IdGenerator.next();

            String title = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", listIndex);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX", Audio496315_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", title);
            }

            Intent loadIntent = Audio496315_PlaylistManager.createLoadIntent(this, "Audio496315_playlist.json");
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
            if (pendingIntent != null) {
              // With the cache service connected the download is requested directly; otherwise a
              // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(cacheIntent);
              }
              logEvent = true;
            } else {
              int errResId = R.string.error_unable_to_start_audio_service;
              Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
            }
          }
        }
      } break;

      // Plain download with no autoplay, through the connected cache service or a DOWNLOAD intent
      // with AUTOPLAY false.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(listIndex);
          boolean valid = (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
          if (valid) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
      } break;

      // Cancelling needs the connected cache service; without it the choice does nothing.
      case 13: {
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(listIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
      } break;

      // Groups 14 and 15 both play the chosen row.
      case 14:
      case 15: {
        playTrack(listIndex);
        logEvent = true;
      } break;

      // Deletes the row's downloaded file, through the connected cache service or a DELETE intent
      // to it.
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(listIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteDownload(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
      } break;

      // Track info shows progress dialog 3. `onPrepareDialog` then reads `pendingTrackInfoItem` to decide
      // which metadata lookup to start.
      case 6: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(listIndex);
          if (audioItem != null) {
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
      } break;

      default: {
        return super.onContextItemSelected(item);
      }
    }

    if (logEvent) {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio496315_activity_title);

    recycler = (RecyclerView) findViewById(R.id.recycler);

    // Fixed size lets the recycler skip relayout of itself when only row contents change.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    boolean loadedPlaylist = false;

    // Restores track-info and refresh state saved in `onSaveInstanceState`. A restored
    // `pendingTrackInfoItem` means a track-info lookup was interrupted, and it forces the playlist load
    // below to use age limit 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // The item is read as a Parcelable; it is only written when a lookup was pending.
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        loadedPlaylist = true;
      }

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The launching intent can name a track to start once the service is ready; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // The manager is started only when it is not already loading or expanding, so a recreated
    // activity does not queue a second load.
    if (!Audio496315_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio496315_track_types, R.array.Audio496315_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        // Age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, for the saved playlist file;
        // it is replaced by 0 when a track-info dialog or lookup was in progress.
        long ageLimit = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || loadedPlaylist) {
          ageLimit = 0;
        }
        loadPlaylist(ageLimit);
      } else {
        // Non-expandable playlists are built in place from the four resource arrays under a fixed
        // playlist ID and shown at once.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.playlistId = "Audio496315/playlist_4";
        builder = builder.fromResources(this, R.array.Audio496315_track_files, R.array.Audio496315_track_titles, R.array.Audio496315_track_descriptions, R.array.Audio496315_track_types);
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        refreshList();
      }
    } else {
      // The manager is busy with an earlier request. A fresh start recomputes the expandable flag;
      // a restore keeps the saved one. The spinner is shown only while expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio496315_track_types, R.array.Audio496315_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio496315_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBanner.load(this, adLayout);

    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      // Recorded so `onPause` can tell whether the display turned.
      displayRotationValue = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      // Track info dialog. Both dismiss paths clear `showingTrackInfo` so a later save or restore
      // does not reopen it.
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        infoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int what) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      } break;

      // Indeterminate progress shown during a lookup; `onPrepareDialog` starts the lookup each
      // time it is shown.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the lookup and removes the dialog so the next request builds it
            // afresh; with no task running, the dialog is only dismissed.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });
      } break;

      default: {
        dialog = super.onCreateDialog(id);
      } break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // The share item is pinned to the toolbar with an icon when `shareIconVisible` is set;
    // otherwise it is removed from the menu.
    if (shareIconVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        int show = MenuItem.SHOW_AS_ACTION_ALWAYS;
        item.setShowAsAction(show);

        if (item != null) {
          item.setShowAsAction(show);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // `refreshItem` is captured here because `showRefreshAction` can run before the menu exists. A
    // refresh requested earlier through `startProgressOnReady` is applied now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBanner.load(this, adLayout);
  }

  @Override
  public void onDestroy() {
    // Playback stops when the activity is finally destroyed but continues across a configuration
    // change.
    if ((audioService != null) && !retainingInstance) {
      if (audioService.isPlaying()) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Refresh stores the scroll position and re-expands the playlist. `goto_current_track` only
   * reports that there is no current track, and repeat items need a playlist or fall through to
   * the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      } break;

      case R.id.goto_current_track: {
        String title = getString(R.string.no_current_track);
        Toast.makeText(this, title, Toast.LENGTH_LONG).show();
      } break;

      case R.id.shuffle_mode_off: {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        handled = false;
      } break;

      case R.id.shuffle_mode_on: {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        handled = false;
      } break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          RepeatMode mode = RepeatMode.OFF;
          setRepeatMode(mode, null);
        } else {
          handled = false;
        }
      } break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          RepeatMode mode = RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        } else {
          handled = false;
        }
      } break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          RepeatMode mode = RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        } else {
          handled = false;
        }
      } break;

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } break;

      // Share text comes from the service's now-playing text when it has a track, unless that text
      // equals the `no_track` string, plus a shareable URI; otherwise from the local current item;
      // otherwise from the app name.
      case R.id.share: {
        String nowPlaying = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
          String currentTrackTitle = audioService.getNowPlayingText();
          if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0)) {
            if (!currentTrackTitle.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, currentTrackTitle);
            } else {
              nowPlaying = "";
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasShareableUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            nowPlaying = getNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (nowPlaying.length() == 0) {
          // Nothing is playing. Use the activity title as default text.
          String title = ActivityIntentFactory.getAppName(this, accentColor);
          nowPlaying = getString(R.string.listening_to, title);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
      } break;

      default: {
        handled = false;
      } break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (audioService != null) {
      if (audioService.isPlaying()) {
        // Stop audio unless the screen rotated.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
          int rotation = display.getRotation();
          // Playback stops only when the rotation equals the one recorded in `onCreate`; a
          // rotation recreates the activity, so a changed value means the screen turned.
          if (displayRotationValue == rotation) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      }
    }

    saveListPosition();
    // Cleared so that a later `onUserLeaveHint` or `onDestroy` without a configuration change
    // stops playback again.
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Dialog 2 is filled only while `showingTrackInfo` is set. Each section's heading, divider
      // and text are shown together when the value is non-empty and hidden together otherwise; a
      // missing title shows `track_has_no_title`.
      case 2: {
        if (showingTrackInfo && (infoView != null)){
          TextView text = (TextView) infoView.findViewById(R.id.title_text);
          if (text != null) {
            if ((trackTitle == null) || (trackTitle.length() == 0)) {
              text.setText(getString(R.string.track_has_no_title));
            } else {
              text.setText(trackTitle);
            }
          }

          View heading = infoView.findViewById(R.id.artist_heading);
          View line = infoView.findViewById(R.id.artist_line);
          text = (TextView) infoView.findViewById(R.id.artist_text);
          if ((trackArtist != null) && (trackArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoView.findViewById(R.id.album_heading);
          line = infoView.findViewById(R.id.album_line);
          text = (TextView) infoView.findViewById(R.id.album_text);
          if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoView.findViewById(R.id.year_heading);
          line = infoView.findViewById(R.id.year_line);
          text = (TextView) infoView.findViewById(R.id.year_text);
          if ((trackYear != null) && (trackYear.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoView.findViewById(R.id.shoutcast_heading);
          line = infoView.findViewById(R.id.shoutcast_line);
          text = (TextView) infoView.findViewById(R.id.shoutcast_text);
          if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoView.findViewById(R.id.description_heading);
          line = infoView.findViewById(R.id.description_line);
          text = (TextView) infoView.findViewById(R.id.description_text);
          if ((trackDescription != null) && (trackDescription.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scrollview = (ScrollView) infoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                // The scroll is posted so it runs after the dialog lays out the new text;
                // scrolling earlier would be clamped to the old height.
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
      } break;

      case 3: {
        // A null `pendingTrackInfoItem` is answered with a posted toast and dialog removal, because a
        // dialog cannot be removed while it is being prepared.
        final AudioItem requestedItem = pendingTrackInfoItem;
        if (requestedItem != null) {
          // Live streams use `StreamInfoTask`. A URI equal to the last failing value skips the
          // network and shows the dialog with empty metadata.
          if (requestedItem.type.isLiveStream()) {
            if (!isDifferentFromLastBad(requestedItem.uri)) {
              showTrackInfo(requestedItem, TrackMetadata.empty());
            } else {
              pendingTrackInfoItem = requestedItem;

              String url = requestedItem.uri;
              StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                @Override
                public void onMetadata(TrackMetadata metadata) {
                  showTrackInfo(requestedItem, metadata);
                }

                @Override
                public void onError(String html, int code) {
                  // Only error codes -3 and -1 record the failing URL. Other failures leave
                  // `lastBadHtml` as it was.
                  if ((code == -3) || (code == -1)) {
                    lastBadHtml = html;
                  }
                }
              };
              final StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{url});
            }
          } else {
            pendingTrackInfoItem = requestedItem;

            // File tracks: the callback closes dialog 3 and fills artist, album and year from the
            // result, or blanks them when it is null. Stream fields are blanked and the
            // description comes from the item.
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onMetadata(final MetadataResult result) {
                removeDialog(3);

                pendingTrackInfoItem = null;
                trackTitle = requestedItem.title;

                if (result != null) {
                  trackArtist = result.artist;
                  trackAlbum = result.album;
                  trackYear = result.year;
                } else {
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                }

                trackShoutcast = "";
                trackDescription = requestedItem.description;

                infoScrollY = 0;
                showingTrackInfo = true;
                trackInfoTask = null;

                showDialog(2);
              }
            };

            // Asset tracks are opened under `playlist.audioFolder` when it is set; for example
            // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
            if (requestedItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String url = requestedItem.uri;
                String folder = playlist.audioFolder;
                if ((folder != null) && !"".equals(folder)) {
                  url = folder + "/" + url;
                }

                AssetManager mgr = getAssets();
                AssetFileDescriptor afd = mgr.openFd(url);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();

                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);

                      pendingTrackInfoItem = null;
                      trackInfoTask = null;
                      trackTitle = requestedItem.title;
                      trackArtist = "";
                      trackAlbum = "";
                      trackYear = "";
                      trackShoutcast = "";
                      trackDescription = requestedItem.description;

                      infoScrollY = 0;
                      showingTrackInfo = true;

                      showDialog(2);
                    }
                  });
                }
              }
            } else {
              // Other tracks are looked up by URI in the background.
              MetadataTask task = new MetadataTask(callback);
              trackInfoTask = task;
              String url = requestedItem.uri;
              task.execute(new String[]{url});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                Toast.makeText(Audio496315.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      } break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio entry in the repeat submenu that matches the current repeat mode each time
    // the menu is shown.
    MenuItem rptItem = menu.findItem(R.id.repeat_mode);
    if (rptItem != null) {
      SubMenu submenu = rptItem.getSubMenu();
      if (submenu != null) {
        int id = R.id.repeat_mode_off;

        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            id = R.id.repeat_mode_off;
          } break;

          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
          } break;

          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
          } break;
        }

        MenuItem radioItem = submenu.findItem(id);
        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types passed by `ensureWritePermission`. A grant runs
    // `setAsSound` for the stored index; a denial does nothing.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      } break;

      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;

      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      } break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } break;
    }

    // The pending request is cleared whatever the outcome, so a stale index is not reused.
    permissionType = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists the manager's saved status decides: EXPANDED re-runs expansion and
    // SAVED reloads the file with a one-day age limit. Other statuses leave the list as it is.
    if (playlistExpandable) {
      AdBanner.refresh();

      PlaylistStatus status = Audio496315_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long ageLimit = 24 * 60 * 60 * 1000;
        loadPlaylist(ageLimit);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is under way, so `onDestroy` keeps playback running.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a pending lookup is stored; its presence on restore forces a fresh playlist load.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while dialog 2 shows; otherwise the key is
    // omitted and restore defaults to 0.
    if (showingTrackInfo && (infoView != null)){
      View view = infoView.findViewById(R.id.scrollview);
      if (view != null) {
        infoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Reads the player type preference on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once per start; `bindRequested` guards against a second bind before the connection
    // callback runs.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev729177.app931464.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered with the local broadcast manager only when absent, and `onStop`
    // unregisters it and sets it back to null, so repeated starts do not register twice.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio496315_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending when the activity stops, or whose service disconnected, is released as
    // well as a completed connection.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so they are looked up again from the current layout.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int pressedColor, int normalColor) {
    // -1 means no swatch colour; the previous toolbar colour is kept.
    if (pressedColor != -1) {
      toolbarColor = pressedColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving through Home or a similar user action stops playback unless a configuration change
    // is in progress.
    if ((audioService != null) && !retainingInstance) {
      if (audioService.isPlaying()) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
  }

  /**
   * Records the pending request first, because the answer comes back asynchronously. Without
   * storage permission it shows a rationale dialog or asks directly, using the sound type as
   * request code, and `onRequestPermissionsResult` finishes; with permission it acts at once and
   * clears the request.
   */
  private void ensureWritePermission(final int type, final int trackIndex) {
    permissionType = type;
    permissionTrackIndex = trackIndex;

    int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (result != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's positive button makes the actual permission request; negative or
      // cancel drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int response) {
            switch (response) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio496315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
              } break;

              case DialogInterface.BUTTON_NEGATIVE: {
                permissionType = -1;
                permissionTrackIndex = -1;
              } break;

              default: {
                permissionType = -1;
                permissionTrackIndex = -1;
              } break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionType = -1;
            permissionTrackIndex = -1;
          }
        });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }

    switch (type) {
      case 1: {
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      } break;

      case 2: {
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      } break;

      case 3: {
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      } break;
    }

    permissionType = -1;
    permissionTrackIndex = -1;
  }

  /**
   * The manager reads the named file if it is no older than `ageLimit` ms and answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand the playlist from
   * resources.
   */
  private void loadPlaylist(long ageLimit) {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.action.LOAD", null, this, Audio496315_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496315_playlist.json");
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
    startService(intent);
  }

  /**
   * Clears the pending lookup at once, then posts the dialog swap, so it also works when called
   * while dialog 3 is being prepared.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Metadata is compared by reference with `TrackMetadata.empty()`. Only real metadata
          // adds the song title after two line separators and builds the status, listener, peak,
          // maximum and bitrate lines, the last without a trailing separator.
          if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String NEWLINE = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
            } else {
              trackTitle = item.title;
            }

            int resId;
            trackShoutcast = "";

            // A non-zero `online` value selects the online status text; zero selects offline.
            if (metadata.online != 0) {
              resId = R.string.metadata_status_online;
            } else {
              resId = R.string.metadata_status_offline;
            }
            String message = getString(resId);
            trackShoutcast += message + NEWLINE;

            resId = R.string.metadata_current_listeners;
            message = getString(resId, metadata.currentListeners, metadata.uniqueListeners);
            trackShoutcast += message + NEWLINE;

            resId = R.string.metadata_peak_listeners;
            message = getString(resId, metadata.peakListeners);
            trackShoutcast += message + NEWLINE;

            resId = R.string.metadata_max_listeners;
            message = getString(resId, metadata.maxListeners);
            trackShoutcast += message + NEWLINE;

            resId = R.string.metadata_bitrate;
            message = getString(resId, metadata.bitrate);
            trackShoutcast += message;
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }

          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;

          infoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the service and to the playlist, persists it under `REPEAT_MODE` with a
   * synchronous commit, and shows the message if there is one.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String keyName = "REPEAT_MODE";
        String value = mode.name();
        editor.putString(keyName, value);
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      if ((message != null) && (message.length() > 0)) {
        // A single Toast is reused, so rapid taps replace its text rather than queue several
        // toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * True only for a non-null value that differs from `lastBadHtml`; null returns false, so a
   * stream with no URI is treated like a known failure and gets empty metadata.
   */
  private boolean isDifferentFromLastBad(String html) {
    boolean newError = false;

    if (html != null) {
      newError = !html.equals(lastBadHtml);
    }

    return newError;
  }

  /**
   * Records the pending request, then asks the user to grant write settings. The positive button
   * opens the system screen for this package with request code 50, which `onActivityResult`
   * handles.
   */
  private void requestWriteSettings(final int type, final int trackIndex) {
    permissionType = type;
    permissionTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int response) {
        switch (response) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
            startActivityForResult(intent, 50);
          } break;

          case DialogInterface.BUTTON_NEGATIVE: {
            permissionType = -1;
            permissionTrackIndex = -1;
          } break;

          default: {
            permissionType = -1;
            permissionTrackIndex = -1;
          } break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionType = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  /**
   * The same click handler serves both buttons and tells them apart by the button constant it
   * receives.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(clickHandler).
        setNegativeButton(clickHandler).
        setOnCancelListener(cancelHandler).
        create().
        show();
  }

  /**
   * The view lookup is cached; `onStop` and `playTrack` null the cache so it is found again.
   */
  private void setStatusText(String message) {
    statusText = message;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  // Hands the new playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.prepare();
        // When the service's playlist is not equal to the activity's old one, the new playlist
        // replaces it only if it `isSamePlaylist` the service's. Otherwise the service keeps its
        // playlist.
        if (!audioPlaylist.isEqualTo(playlist)) {
          if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // When the service's own playlist index no longer points at the item it plays, the item
          // is searched in the new playlist, first as an item and then by URI. For example, if the
          // service plays track X and the new list holds X at 4, index 4 becomes current.
          int audioIdx = audioPlaylist.getCurrentIndex();
          if ((audioIdx == -1) || !AudioItem.areSame(audioPlaylist.getItem(audioIdx), audioService.getCurrentItem())) {
            AudioItem curItem = audioService.getCurrentItem();
            if (curItem != null) {
              audioIdx = newPlaylist.indexOf(curItem);
              if (audioIdx == -1) {
                audioIdx = newPlaylist.indexOfUri(curItem.uri);
              }
            } else {
              audioIdx = -1;
            }
          }

          // An index not found (-1) or out of range leaves the new playlist's current index
          // unchanged.
          if (newPlaylist.isValidIndex(audioIdx)) {
            newPlaylist.setCurrentIndex(audioIdx);
          }
        }
        // The service's player state is copied into `playerState` whenever the service has one.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Sets the current index, then sends the play action for that index only when the adapter yields
   * an item and the service is connected. If the service is not bound, a bind is started with the
   * same intent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setPlayWhenReady(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Cleared so the next status update finds the title view again.
        trackTitleView = null;

        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Requires mounted external storage. Live streams are refused, and a ringtone needs a phone
   * radio; otherwise `SetRingtoneService` gets the item, audio folder and type and reports back
   * through broadcasts. Every failure shows a toast naming the sound type.
   */
  private void setAsSound(int trackIndex, int type) {
    boolean valid = isExternalStorageMounted();
    if (valid) {
      AudioItem audioItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
          String message;
          if (audioItem.type.isLiveStream()) {
            int resId = R.string.unable_to_set_live_stream;
            String typeName = soundTypeName(type);
            message = getString(resId, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }

          // Notification and alarm sounds are allowed on devices without a phone radio; only
          // ringtones need one.
          if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            int resId = R.string.unable_to_set_ringtone_on_wifi;
            message = getString(resId);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        } else {
          int resId = R.string.error_could_not_get_selected_item;
          String message = getString(resId);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        int resId = R.string.error_no_playlist;
        String message = getString(resId);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = soundTypeName(type);
      int resId = R.string.unable_to_set_no_external_storage;
      String message = getString(resId, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three `RingtoneManager` types to display names and throws for any other value;
   * callers pass only those three.
   */
  private String soundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
      } break;

      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
      } break;

      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
      } break;

      default: {
        String message = "Invalid type: " + String.valueOf(type);
        throw new IllegalArgumentException(message);
      }
    }
    String name = getString(resId);
    return name;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio496315_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private boolean canWriteSettings() {
    boolean result;
    // On API 23 and later writing system settings needs the user's grant; below that it is granted
    // at install, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  private boolean hasPhoneService() {
    boolean hasCellular;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE counts as having no phone; a missing telephony service counts as having
    // one.
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      hasCellular = false;
    } else {
      hasCellular = true;
    }

    return hasCellular;
  }

  /**
   * The menu item may not exist yet. In that case the request is remembered in `startProgressOnReady`
   * and applied in `onCreateOptionsMenu`.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.menu_refresh_progress);
      startProgressOnReady = false;
    } else {
      startProgressOnReady = true;
    }
  }

  /**
   * The playlist is handed to the manager through its static current-playlist slot before the SAVE
   * intent starts, so the service reads it from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.action.SAVE", null, this, Audio496315_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496315_playlist.json");
    Audio496315_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Gives the manager an empty playlist with this activity's ID and modes plus the resource array
   * IDs to fill it, and asks it to save the result to the playlist file. The spinner shows until
   * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496315_PlaylistManager.class);

    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.playlistId = "Audio496315/playlist_4";
    builder.source = PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist playlist = builder.build();
    Audio496315_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496315_track_files);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496315_track_titles);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496315_track_descriptions);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496315_track_types);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496315_playlist.json");
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Clearing `startProgressOnReady` also cancels a spinner request made before the menu existed.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressOnReady = false;
  }

  /**
   * Treats the activity's playlist as the one being played only when the audio service holds a
   * playlist that `isSamePlaylist` this one. Prev, next and every broadcast handler use this test to
   * choose between driving the service and changing the local list.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isCurrent;

    if ((audioService != null) && (playlist != null)) {
      isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
    } else {
      isCurrent = false;
    }
    return isCurrent;
  }

  /**
   * Creates the adapter on first use and later swaps its playlist, restores the saved scroll, then
   * handles auto-play.
   */
  private void refreshList() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      int layoutId = R.layout.audio_list_row_audio496315;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
      recycler.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if ((playlist != null) && (audioService != null)) {
      // The intent's explicit track beats `autoPlayPending`; it is consumed even when playback is
      // not started.
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only while the service is stopped, or is paused on a different
        // playlist, so it does not interrupt audio that is already playing.
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(0);
        }
      } else {
        // Without any auto-play request, `autoPlayPending` is left as it is.
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * The stored preference wins. Because `loadRepeatMode` defaults the stored name to OFF, the
   * playlist and service fallbacks apply only when preferences are unavailable.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      // A stored name that matches no `RepeatMode` constant makes `valueOf` throw.
      String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(name);
    }
    return mode;
  }

  /**
   * Scrolls to the row index saved by `saveListPosition`, or row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Saves the first completely visible row; NO_POSITION, as with an empty list, is stored as
      // 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
    if ((playlist != null) && playlist.isValidIndex(listIndex)) {
      AudioItem audioItem = playlist.getItem(listIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(int listIndex) {
    // Negative indexes, such as a row no longer bound, are ignored.
    if (listIndex < 0) {
      return;
    }

    playTrack(listIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. A state change redraws the
   * rows, a position change moves the seek bar and time label when the seek bar exists, and an
   * error shows its message as status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
        intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }

          if (currentTimeView != null) {
            String timeText = TimeFormatter.format(position);
            currentTimeView.setText(timeText);
          }
        }
      } else if ("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
        if (error != null) {
          setStatusText(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the stored
   * modes, sync it into the service and redraw; only LOADED saves again, since expansion was asked
   * to save itself. NOT_LOADED falls back to expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isPlayingCurrentPlaylist = false;
        // Decided before `playlist` is replaced: the service is idle or playing the playlist being
        // replaced.
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
            isPlayingCurrentPlaylist = true;
          }
        }

        RepeatMode repeatMode  = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio496315_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          savePlaylist();

          if (isPlayingCurrentPlaylist) {
            // The flag is only true when `audioService` was non-null, so the service is set
            // directly here.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
            isPlayingCurrentPlaylist = true;
          }
        }

        RepeatMode repeatMode  = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio496315_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        hideRefreshAction();
      } else if ("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev729177.app931464.Audio496315.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statStr = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
        if (statStr != null) {
          // The status string is mapped with `valueOf`, so a name outside `PlaylistStatus` throws;
          // only ERROR_EXPANDING changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statStr);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
            } break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Background pass over every playlist item that brings cache entries in line with files on disk
   * and with what the service plays, returning whether anything changed so `onPostExecute` can
   * redraw.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio496315 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean onWifi = NetworkState.isWifiConnected();
        boolean online = NetworkState.isConnected();

        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item is used as the source, and
          // `isSamePlaylist` is required again before any playback state is written.
          AudioItem sourceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          // Cancellation is checked before each item, so a cancelled pass stops part way.
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              boolean isSameTrack = item.matches(sourceItem);

              if (activity.cacheService.isCached(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String fullPath = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                      if (new File(fullPath).exists()) {
                        fileExists = true;
                      } else {
                        fileExists = false;
                      }
                    } else {
                      fileExists = false;
                    }
                  } else {
                    fileExists = false;
                  }
                  // An entry marked downloaded is unmarked when not on Wi-Fi or when its file is
                  // missing or unnamed.
                  if (!onWifi || !fileExists) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = false;
                    if (activity.cacheService != null) {
                      if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                        String fullPath = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                        if (new File(fullPath).exists()) {
                          fileExists = true;
                        } else {
                          fileExists = false;
                        }
                      } else {
                        fileExists = false;
                      }
                    } else {
                      fileExists = false;
                    }
                    // An entry whose state says DOWNLOADED but whose flag is unset is marked
                    // downloaded on Wi-Fi with the file present; otherwise its state is reset to
                    // NONE.
                    if (onWifi && fileExists) {
                      activity.cacheService.setDownloaded(url, true);
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are re-requested while online, except live streams and items that
                // are not downloadable.
                if (online && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // A playing or streaming mark on any track other than the service's current one
                  // is reset to STOPPED.
                  if (!isSamePlaylist || !isSameTrack) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current track gets STREAMING or PLAYING while it plays, or PAUSED
              // while paused; a stopped service leaves its mark unchanged.
              if (isSamePlaylist && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the download flags are reconciled with the files; no
          // playback states are written.
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.isCached(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  if (activity.cacheService != null) {
                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                      String fullPath = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                      if (new File(fullPath).exists()) {
                        fileExists = true;
                      } else {
                        fileExists = false;
                      }
                    } else {
                      fileExists = false;
                    }
                  } else {
                    fileExists = false;
                  }
                  if (!onWifi || !fileExists) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = false;
                    if (activity.cacheService != null) {
                      if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                        String fullPath = activity.cacheService.getCacheFilePath(cacheItem.fileName);
                        if (new File(fullPath).exists()) {
                          fileExists = true;
                        } else {
                          fileExists = false;
                        }
                      } else {
                        fileExists = false;
                      }
                    } else {
                      fileExists = false;
                    }
                    if (onWifi && fileExists) {
                      activity.cacheService.setDownloaded(url, true);
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      boolean changed = (Boolean)result;
      // The rows are redrawn only when the pass changed something and was not cancelled.
      if (!isCancelled() && changed) {
        if (activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
