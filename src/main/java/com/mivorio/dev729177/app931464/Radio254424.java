/*
 * Runs a radio-station list screen. It shows a playlist in a RecyclerView, binds to AudioService
 * for playback, and mirrors the service's state into play, pause and stop buttons, a title label
 * and an elapsed-time label. The playlist is built straight from string-array resources, or, when
 * it is expandable, comes from Radio254424_PlaylistManager. That manager is started as a service
 * and answers with local broadcasts, which PlaylistManagerReceiver handles. The service binding
 * and the three local receivers are set up in onStart and released in onStop. Context-menu actions
 * lead to a track-info dialog, a permission chain for setting ringtones and alarms, sharing, and
 * download requests to AudioCacheService.
 */
package com.mivorio.dev729177.app931464;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio254424 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Created with the constructing thread's looper, which for an activity is the main thread.
   * Dialog changes are posted through it so that they run after the current dialog callback has
   * returned.
   */
  private final Handler handler = new Handler();
  /**
   * Static, so every instance of this screen shares one helper. It is only consulted by
   * isParentReachable.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null exactly while registered with broadcastManager. onStart registers it only when it is
   * null, and onStop unregisters it and sets it back to null.
   */
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The pending sound action from the context menu: 1 ringtone, 2 notification, 3 alarm. It is
   * also used as the permission request code. -1 means nothing is pending. Every path that sets or
   * clears it does the same to pendingPosition.
   */
  private int pendingType = -1;
  /**
   * The list position that the pending sound action applies to, or -1. It is read when the
   * permission answer arrives, which may be much later.
   */
  private int pendingPosition = -1;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item, and null again when that method removes
   * it. startRefreshAnimation falls back to startProgressOnReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Whether the playlist is filled by the manager service rather than built directly from
   * resources. It is saved across recreation and decides whether onStop saves the playlist and
   * onRestart reloads it.
   */
  private boolean playlistExpandable;
  private Playlist playlist;
  /**
   * Taken from the binder in onServiceConnected and set to null only in onDestroy. Every use below
   * checks it for null first.
   */
  private AudioService audioService;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop. It is kept separate from
   * audioServiceBinding, which covers the time before the connection arrives.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * True only for a fresh launch that did not come from a notification. It is consumed once,
   * either in onServiceConnected or in updatePlaylistView, which then starts track 0 and clears
   * it.
   */
  private boolean startPlayback;
  /**
   * One Toast is reused, so a new message replaces the text of the previous one instead of
   * queueing another toast.
   */
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * The track-info fields below survive recreation through onSaveInstanceState. onPrepareDialog
   * renders them into dialog 2.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The stream URI kept under the key "LastBad7Html". A live stream whose URI equals it is not
   * fetched again, and the dialog shows empty metadata instead. It is volatile because it can be
   * read and written from more than one thread.
   */
  volatile String lastBadHtml;
  /**
   * The running metadata fetch, or null. It is cancelled in onDestroy and when the progress dialog
   * is cancelled, and showTrackInfo clears it when a result arrives.
   */
  AsyncWorker trackInfoTask;
  /**
   * The vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
   * reapplied after layout in onPrepareDialog. showTrackInfo resets it to 0 for a new result.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. It stays non-null while dialog 3 is waiting and is saved
   * as a Parcelable, so a recreated activity can tell that a fetch was in progress.
   */
  AudioItem pendingTrackInfoItem;
  private View trackInfoView;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * Set when a refresh spinner was asked for before the refresh menu item existed.
   * onCreateOptionsMenu then starts the spinner once the item is created.
   */
  private boolean startProgressOnReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
   * now-playing handlers compare it with the no_track string.
   */
  private String statusText;
  /**
   * A starting value only. applyColors overwrites it in onCreate when the toolbar theme resolves,
   * and again when a toolbar swatch is ready.
   */
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * Set to true when the activity hands over a non-configuration instance, and back to false in
   * onPause.
   */
  private boolean retainingInstance;
  private int displayRotation = -1;
  /**
   * The track index from the launch intent's "AutoPlayTrack" extra, or -1. It takes priority over
   * startPlayback and is cleared after one attempt.
   */
  private int autoPlayTrack = -1;
  /**
   * -1 until onCreate resolves the accent colour. It is later used to look up the app name for
   * share text.
   */
  int accentColor = -1;
  private int toolbarColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  private CacheState cacheConnectionHolder;
  /**
   * The phase of the paused blink. Each timer tick shows or hides the elapsed-time label and then
   * flips this flag.
   */
  private boolean blinkVisible = false;
  /**
   * Runs only while this playlist is paused, so the elapsed time flashes. The Preparing, Playing
   * and Stopped states stop it and force the label visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (Radio254424.this.currentTimeView != null) {
        // INVISIBLE keeps the label's space, so the
        // controls row does not shift while it blinks.
        Radio254424.this.currentTimeView.setVisibility(Radio254424.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        // The first tick after start hides the label, because blinkVisible starts out false. The
        // next tick shows it, and so on.
        Radio254424.this.blinkVisible = !Radio254424.this.blinkVisible;
      }
    }
  });
  /**
   * Every new binding ends here. The connection adopts or hands over a playlist, and then performs
   * at most one pending auto-start.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be the ServiceBinder from AudioService. The null checks that
      // follow allow for serviceRef.get() returning nothing.
      Radio254424.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Radio254424.this.audioServiceBound = true;
      // The controls are refreshed from the service first. This only has an effect if the service
      // is already playing this playlist.
      Radio254424.this.syncPlaybackState();
      if ((Radio254424.this.audioService != null) && (Radio254424.this.isPlayingCurrentPlaylist()) && (Radio254424.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
        (Radio254424.this.blinkTimer != null)) {
        Radio254424.this.blinkTimer.start();
      }
      if ((Radio254424.this.playlist != null) && (Radio254424.this.audioService != null))
      {
        // An empty service has this screen's playlist handed to it, but setPlayWhenReady(false)
        // keeps it from starting on its own.
        Playlist servicePlaylist = Radio254424.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Radio254424.this.audioService.setPlaylist(Radio254424.this.playlist);
          Radio254424.this.audioService.playerType = 3;
          Radio254424.this.audioService.setPlayWhenReady(false);
        }
        else
        {
          // When the service already holds the same playlist, its instance is adopted. This keeps
          // the current index and player state shared with the service, and the adapter is pointed
          // at the same object.
          if (Radio254424.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Radio254424.this.playlist = servicePlaylist;
            Radio254424.this.audioService.playerType = 3;
            Radio254424.this.audioService.setPlayWhenReady(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Radio254424.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // An explicit AutoPlayTrack index wins over the generic start. Both flags are cleared here
        // so that a later rebind does not start playback a second time.
        if (Radio254424.this.autoPlayTrack >= 0)
        {
          Radio254424.this.playTrack(Radio254424.this.autoPlayTrack);
          Radio254424.this.autoPlayTrack = -1;
          Radio254424.this.startPlayback = false;
        }
        else if (Radio254424.this.startPlayback)
        {
          Radio254424.this.playTrack(0);
          Radio254424.this.startPlayback = false;
        }
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared here. The audioService reference stays as it was.
      Radio254424.this.audioServiceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The cache service is taken from the same ServiceBinder pattern as the audio service.
      Radio254424.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Radio254424.this.cacheServiceBound = true;
      // The shared "audio_cache.dat" file is merged in and deleted before this screen's own cache
      // file name is selected. Reversing the two calls would change which file is active during
      // the merge.
      Radio254424.this.audioCacheService.requestMergeAndDelete("audio_cache.dat");
      Radio254424.this.audioCacheService.setCurrentFilename("Radio254424_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      Radio254424.this.cacheServiceBound = false;
      Radio254424.this.cacheConnectionHolder = null;
    }
  };
  /**
   * Reschedules itself every 1000 ms while the service reports that it is playing. When playback
   * stops it simply does not post again. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Radio254424.this.audioService != null)
      {
        int position = -1;
        if (Radio254424.this.seekBar != null)
        {
          position = Radio254424.this.audioService.getCurrentPosition();
          if (position != -1)
          {
            Radio254424.this.seekBar.setProgress(position);
            Radio254424.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            // -1 is passed straight to the SeekBar, which clamps progress into its range, so the
            // bar shows the start.
            Radio254424.this.seekBar.setProgress(position);
            Radio254424.this.setCurrentTimeText("0:00");
          }
          if (Radio254424.this.audioService.isPlaying()) {
            Radio254424.this.seekBar.postDelayed(Radio254424.this.progressUpdater, 1000L);
          }
        }
        else
        {
          position = Radio254424.this.audioService.getCurrentPosition();
          if (position != -1) {
            Radio254424.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio254424.this.setCurrentTimeText("0:00");
          }
          if (Radio254424.this.audioService.isPlaying()) {
            // Without a seek bar the label itself carries the repeat, so the loop still runs on
            // layouts that have no seek bar.
            Radio254424.this.currentTimeView.postDelayed(Radio254424.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio254424_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    // The names of the classes allowed as navigation parents come from a string-array resource
    // rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    // The parent counts as reachable only if the shared helper accepts the "material" key for this
    // activity.
    return navigationHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Handles the playlist manager's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
   * new playlist, PLAYLIST_NOT_LOADED starts an expansion, PLAYLIST_SAVED is ignored, and an ERROR
   * with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before this.playlist is replaced, because it must compare against the old
        // playlist. It is also true when the service has no playlist at all.
        boolean wasPlaying = (Radio254424.this.audioService != null) && ((Radio254424.this.audioService.getPlaylist() == null) || (Radio254424.this.audioService.getPlaylist().isSamePlaylist(Radio254424.this.playlist)));

        // A loaded playlist always starts with repeat off, but it keeps the shuffle mode of
        // whatever playlist was showing before, or of the service when none was.
        Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffle = Radio254424.this.getPlaylistMode();

        Playlist loadedPlaylist = Radio254424_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio254424.this.playlist = loadedPlaylist;
          Radio254424.this.playlist.repeatMode = oldRepeat;
          Radio254424.this.playlist.shuffleMode = oldShuffle;
          // The service gets the new list before the UI does. syncServicePlaylist may also move
          // the new list's current index onto the track the service is playing.
          Radio254424.this.syncServicePlaylist(Radio254424.this.playlist);

          Radio254424.this.updatePlaylistView();

          // The freshly loaded playlist is written back through the manager, so the stored copy
          // carries the shuffle and repeat modes just applied.
          Radio254424.this.savePlaylist();
          if (wasPlaying)
          {
            // When the service was on this playlist, or had none, the new instance is handed over
            // even if syncServicePlaylist returned early.
            Radio254424.this.audioService.setPlaylist(Radio254424.this.playlist);
            Radio254424.this.audioService.playerType = 3;
          }
          Radio254424.this.syncPlaybackState();
          if ((Radio254424.this.audioService != null) && (Radio254424.this.isPlayingCurrentPlaylist()) && (Radio254424.this.audioService.getState() == AudioService.PlaybackState.Paused) && 
            (Radio254424.this.blinkTimer != null)) {
            Radio254424.this.blinkTimer.start();
          }
        }
        // Returning here keeps PLAYLIST_LOADED out of the chain of action checks below.
        return; 
      }
      if ("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved copy available, the playlist is rebuilt from the resource arrays.
        // expandPlaylist also starts the refresh spinner.
        Radio254424.this.expandPlaylist();
      }
      else if ("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaying = (Radio254424.this.audioService != null) && ((Radio254424.this.audioService.getPlaylist() == null) || (Radio254424.this.audioService.getPlaylist().isSamePlaylist(Radio254424.this.playlist)));

        Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldShuffle = Radio254424.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio254424_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio254424.this.playlist = expandedPlaylist;
          Radio254424.this.playlist.repeatMode = oldRepeat;
          Radio254424.this.playlist.shuffleMode = oldShuffle;
          Radio254424.this.syncServicePlaylist(Radio254424.this.playlist);
          Radio254424.this.updatePlaylistView();
          if (wasPlaying)
          {
            Radio254424.this.audioService.setPlaylist(Radio254424.this.playlist);
            Radio254424.this.audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not the manager supplied a playlist.
        Radio254424.this.stopRefreshAnimation();
      }
      else if (!"com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusName = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
          if (statusName != null)
          {
            // The status is only parsed when the extra is present. Every status other than
            // ERROR_EXPANDING is ignored.
            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
            switch (status)
            {
            case ERROR_EXPANDING: 
              Radio254424.this.stopRefreshAnimation();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service's playlist matches this
     * screen's playlist.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playingCurrent = Radio254424.this.isPlayingCurrentPlaylist();
      // Broadcasts about another screen's playlist are dropped entirely, so this screen's controls
      // never show a foreign playlist's state.
      if (!playingCurrent) {
        return;
      }
      if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
        int trackFormat = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        // Paused keeps the elapsed time on the paused position and starts the blink.
        case Paused: 
          Radio254424.this.updateControls(false);
          if (Radio254424.this.blinkTimer != null) {
            Radio254424.this.blinkTimer.start();
          }
          break;
        // Preparing shows the pause button straight away and resets the time display to 0:00
        // before any audio plays.
        case Preparing: 
          if (Radio254424.this.audioService != null) {
            Radio254424.this.setTrackTitle(Radio254424.this.audioService.getNowPlayingText());
          }
          Radio254424.this.updateControls(true);
          if ((Radio254424.this.blinkTimer != null) && (Radio254424.this.currentTimeView != null))
          {
            Radio254424.this.blinkTimer.stop();
            Radio254424.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          if (Radio254424.this.seekBar != null) {
            Radio254424.this.seekBar.setProgress(0);
          }
          Radio254424.this.setCurrentTimeText("0:00");
          break;
        case Playing: 
          // Playing syncs first, which also restarts the one-second progress ticks.
          Radio254424.this.syncPlaybackState();
          Radio254424.this.updateControls(true);
          if ((Radio254424.this.blinkTimer != null) && (Radio254424.this.currentTimeView != null))
          {
            Radio254424.this.blinkTimer.stop();
            Radio254424.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        case Stopped: 
          // onStop sets seekBar to null, so it is looked up again here before it is reset.
          if (Radio254424.this.seekBar == null) {
            Radio254424.this.seekBar = (SeekBar)Radio254424.this.findViewById(R.id.seekbar);
          }
          if (Radio254424.this.seekBar != null) {
            Radio254424.this.seekBar.setProgress(0);
          }
          Radio254424.this.setCurrentTimeText("0:00");
          Radio254424.this.updateControls(false);
          if ((Radio254424.this.blinkTimer != null) && (Radio254424.this.currentTimeView != null))
          {
            Radio254424.this.blinkTimer.stop();
            Radio254424.this.currentTimeView.setVisibility(View.VISIBLE);
          }
          // The title is cleared on stop unless it already shows the no_track placeholder, which
          // stays visible.
          if ((Radio254424.this.statusText != null) && (!Radio254424.this.statusText.equals(Radio254424.this.getString(R.string.no_track)))) {
            Radio254424.this.setTrackTitle("");
          }
          break;
        default:
          break;
        }
        // Every state change redraws the whole list, so that each row's playing indicator follows
        // the service.
        RecyclerView.Adapter adapter = Radio254424.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action))
      {
        // The seek position is applied to the bar when one exists. The time label is updated in
        // both branches.
        if (Radio254424.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
          Radio254424.this.seekBar.setProgress(position);
          Radio254424.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
          Radio254424.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if (!"com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // TRACK_CHANGED is accepted by the filter but leads to no action. Only ERROR shows its
        // message, which goes in place of the track title.
        if (!"com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
          if (message != null) {
            Radio254424.this.setTrackTitle(message);
          }
        }
      }
      else
      {
        // Trace of the now-playing text: an empty or missing text becomes the no_track string. A
        // text such as "X" while the service is Stopped becomes "" unless the current title is the
        // placeholder. Otherwise "X" is shown as it is.
        String status = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.NOW_PLAYING_TEXT");
        if ((status == null) || (status.length() == 0)) {
          status = Radio254424.this.getString(R.string.no_track);
        } else if ((Radio254424.this.audioService != null) && (Radio254424.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if ((Radio254424.this.statusText != null) && 
            (!Radio254424.this.statusText.equals(Radio254424.this.getString(R.string.no_track)))) {
            status = "";
          }
        }
        Radio254424.this.setTrackTitle(status);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // onStart registers all receivers through this manager, so it must be set before the first
    // onStart.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio254424_activity_title);

    // The controls row is a ViewStub replaced by radio_controls. setInflatedId(-1), which is
    // View.NO_ID, lets the inflated views keep the ids from their own layout.
    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(-1);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // This activity is the click listener for all three buttons. onClick tells them apart by view
    // id.
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Resolved only once per instance, because -1 marks it as not yet set.
    if (this.accentColor == -1) {
      this.accentColor = ActivityIntentFactory.getAccentColor(this);
    }
    // This local variable is separate from the field of the same name. It records whether a
    // metadata fetch was in progress when the state was saved.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      showingTrackInfo = this.pendingTrackInfoItem != null;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // The saved title is shown again at once, before the service has reconnected.
        setTrackTitle(this.statusText);
      }
      this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A recreated activity, or one opened from the notification, never auto-starts track 0.
    this.startPlayback = ((savedInstanceState == null) && (!fromNotification));

    // When the manager is already loading or expanding, no second request is made. The answer will
    // arrive as a broadcast instead.
    if (!Radio254424_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254424_track_types, R.array.Radio254424_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Trace of the max age: if the dialog was showing or a fetch was pending, it is 0;
        // otherwise it is 86400000 ms, which is 24 hours.
        loadPlaylist(!this.showingTrackInfo ? !showingTrackInfo ? 86400000L : 0L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays. It uses
        // the same playlist id as expandPlaylist and the same shuffle and repeat rules as a loaded
        // playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio254424/radio_playlist_8";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio254424_track_files, R.array.Radio254424_track_titles, R.array.Radio254424_track_descriptions, R.array.Radio254424_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        updatePlaylistView();
      }
    }
    else
    {
      // During a running manager job only a fresh start recomputes these flags. A recreated
      // activity keeps the values restored above.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio254424_track_types, R.array.Radio254424_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // A running expansion shows the spinner. If the menu does not exist yet, the spinner is
      // deferred through startProgressOnReady.
      if (Radio254424_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on
    // this screen.
    setVolumeControlStream(3);

    AdBanner.load(this, findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes applyColors use the toolbar theme's text colour until a toolbar swatch arrives.
    applyColors(-1);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is kept and shown as an action (2 is SHOW_AS_ACTION_ALWAYS) only when
    // showShareAction is set. Otherwise it is removed from the menu.
    if (this.showShareAction)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Keeping a reference to the refresh item is what lets startRefreshAnimation and
    // stopRefreshAnimation swap its action view later.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays a spinner that was requested while the menu did not exist yet.
      if (this.startProgressOnReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  protected void onToolbarSwatchReady(int bgColor, int fgColor)
  {
    // A background colour of -1 means there is no swatch colour, so the controls keep their
    // background. The foreground colour is applied in both cases.
    if (bgColor != -1)
    {
      this.toolbarColor = bgColor;

      LinearLayout controlLayout = findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(fgColor);
  }

  /**
   * theme is a colour, not a resource id; -1 selects the toolbar theme's text colour. The play,
   * pause and stop icons and both text labels all get the same colour. inactiveIconColor is worked out but
   * not used in this method.
   */
  private void applyColors(int theme)
  {
    if (theme == -1)
    {
      // If the toolbar_theme attribute does not resolve (id 0), activeIconColor keeps its previous
      // value, which is the field's starting value on the first call.
      int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.activeIconColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, themeId));
      }
    } 
    else
    {
      this.activeIconColor = theme;
    }
    this.inactiveIconColor = this.activeIconColor;
    int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.createThemedContext(this, themeId), this.activeIconColor);
    }
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeIconColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeIconColor);
    }
    imageView = findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdBanner.load(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling the fetch and dropping the pending item first keeps a late result from reaching
   * this instance through showTrackInfo.
   */
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
   */
  public void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry carries the action as its group id and the list position as its item id.
   * onContextItemSelected decodes both from there.
   */
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);

        // Track info is offered only when the item exists. A null item gets the generic header and
        // no info entry.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the feature flag and a phone radio. The notification, alarm
      // and share entries depend only on their flags.
      if ((this.ringtoneEnabled) && (hasPhoneService())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
    // screen. A grant continues to the storage-permission step; a refusal drops the pending
    // action.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingPosition != -1)) {
          saveWithStoragePermission(this.pendingType, this.pendingPosition);
        }
      }
      else
      {
        this.pendingType = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // Request codes 1 to 3 are the pendingType values that saveWithStoragePermission passed to
    // requestPermissions. A grant applies the sound to pendingPosition.
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Reached for every request code, the default included, so a pending sound action never
    // outlives a permission answer.
    this.pendingType = -1;
    this.pendingPosition = -1;
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react to a restart. An EXPANDED status triggers another expansion,
    // and a SAVED status reloads the saved copy if it is at most 24 hours old.
    if (this.playlistExpandable)
    {
      AdBanner.refresh();

      PlaylistStatus playlistStatus = Radio254424_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  public void onResume()
  {
    super.onResume();
  }

  /**
   * The keys mirror those read in onCreate. The scroll offset is written only while the track-info
   * dialog is open and its scroll view exists.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  public void onStart()
  {
    super.onStart();

    // The preferred player type is read on every start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // audioServiceBinding blocks a second bind while the first is still connecting.
    if (!this.audioServiceBound) {
      if (!this.audioServiceBinding)
      {
        this.audioServiceBinding = true;
        // The service is bound with action START and player-type extra 3. Flag 1 is
        // BIND_AUTO_CREATE, which creates the service if it is not running.
        Intent intent = new Intent("com.mivorio.dev729177.app931464.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);
        bindService(intent, this.audioConnection, 1);
      }
    }
    // The receivers are registered only if they are not already present, so repeated onStart calls
    // do not double-register them.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Has no effect until a service is connected for this playlist. The connection callback calls
    // it again once binding completes.
    syncPlaybackState();
  }

  public void onStop()
  {
    super.onStop();
    // The playlist is not saved while the manager is already saving or expanding, which avoids
    // queueing a second save behind it.
    if ((this.playlistExpandable) && (!Radio254424_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.audioServiceBound) || (this.audioServiceBinding))
    {
      // A bind still pending when the activity stops is unbound too, so onStart binds again.
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Both views are set to null so they are looked up afresh. syncPlaybackState rewrites the
    // title only when trackTitleView is null, so the title is refreshed after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    // Removes the spinner's action view. The startProgressOnReady flag is cleared along with it.
    stopRefreshAnimation();
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. Cancel is handled
   * by its own listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(okClickListener).setNegativeButton(okClickListener).setOnCancelListener(cancelListener).create().show();
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flags that a non-configuration instance was handed over. onPause clears the flag again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected Dialog onCreateDialog(int id)
  {
    // Id 2 is the track-info result dialog and id 3 is the progress spinner shown while metadata
    // is fetched.
    switch (id)
    {
    case 2: 
      // The inflated view is kept in trackInfoView, so that onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          // Closing the dialog by button or by back clears showingTrackInfo, so it is not reopened
          // after recreation.
          Radio254424.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Radio254424.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);

      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the spinner cancels the fetch and discards dialog 3. A later showDialog(3)
          // then builds a fresh one.
          if (Radio254424.this.trackInfoTask != null)
          {
            Radio254424.this.trackInfoTask.cancel(true);
            Radio254424.this.trackInfoTask = null;
            Radio254424.this.pendingTrackInfoItem = null;
            Radio254424.this.removeDialog(3);
          }
        }
      });

      return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Preparing dialog 3 is what starts the fetch. Live streams use StreamInfoTask, bundled assets
   * use AssetInfoTask, and everything else uses MetadataTask. Streams end in showTrackInfo, files
   * in Radio254424_TrackInfoResultCallback, or in Radio254424_ShowTrackInfoTask when the asset cannot be opened.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id != 2)
    {
      if (id == 3)
      {
        final AudioItem trackInfoAudioItem = this.pendingTrackInfoItem;
        if (trackInfoAudioItem != null) {
          if (trackInfoAudioItem.type.isLiveStream()) {
            // A stream URI equal to lastBadHtml, or a null URI, skips the network fetch and goes
            // straight to the result dialog with empty metadata.
            if (isDifferentFromLastBad(trackInfoAudioItem.uri))
            {
              this.pendingTrackInfoItem = trackInfoAudioItem;
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio254424_StreamInfoListener(this, trackInfoAudioItem));
              this.trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] { trackInfoAudioItem.uri });
            }
            else
            {
              showTrackInfo(trackInfoAudioItem, TrackMetadata.empty());
            }
          }
          else
          {
            this.pendingTrackInfoItem = trackInfoAudioItem;

            TrackInfoCallback callback = new Radio254424_TrackInfoResultCallback(this, trackInfoAudioItem);
            if (trackInfoAudioItem.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              this.trackInfoTask = assetInfoTask;
              try
              {
                String assetUri = trackInfoAudioItem.uri;
                // Asset paths are relative to the playlist's audioFolder when one is set, for
                // example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                String audioFolder = this.playlist.audioFolder;
                String assetPath = null;
                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                  assetPath = audioFolder + "/" + assetUri;
                } else {
                  assetPath = assetUri;
                }
                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
              }
              catch (IOException e)
              {
                // The fetch state is cleared before the posted task runs, so nothing waits on a
                // task that never started.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;

                if (this.handler != null) {
                  // Posted instead of called directly, because Radio254424_ShowTrackInfoTask removes this same
                  // dialog, which is still being prepared.
                  this.handler.post(new Radio254424_ShowTrackInfoTask(this, trackInfoAudioItem));
                }
              }
            }
            else
            {
              MetadataTask metadataTask = new MetadataTask(callback);
              this.trackInfoTask = metadataTask;
              metadataTask.execute(new String[] { trackInfoAudioItem.uri });
            }
          }
        }
        else {
          if (this.handler != null) {
            // No item to describe, so the spinner is closed with a toast. The post moves the removal
            // out of the prepare call.
            this.handler.post(new Radio254424_TrackInfoErrorTask(this));
          }
        }
      }
    } else if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      // Each section below follows one rule: a non-empty value shows its heading, divider and
      // text, and an empty or null value hides all three with GONE.
      TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A missing or empty title falls back to the track_has_no_title string instead of hiding
        // the line.
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);

      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistTextView != null)
        {
          artistTextView.setText(this.trackInfoArtist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistTextView != null) {
          artistTextView.setVisibility(View.GONE);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumTextView != null)
        {
          albumTextView.setText(this.trackInfoAlbum);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumTextView != null) {
          albumTextView.setVisibility(View.GONE);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearTextView != null)
        {
          yearTextView.setText(this.trackInfoYear);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearTextView != null) {
          yearTextView.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      final TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastTextView != null)
        {
          shoutcastTextView.setText(this.trackInfoShoutcast);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastTextView != null) {
          shoutcastTextView.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);

      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionTextView != null)
        {
          descriptionTextView.setText(this.trackInfoDescription);
          descriptionTextView.setVisibility(View.VISIBLE);
          // The scroll is restored in a post, after layout, so the text has its height. It happens
          // only when a description exists.
          final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              public final void run()
              {
                scrollView.scrollTo(0, Radio254424.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionTextView != null) {
          descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * A null URL counts as not different, so an item with no URI is never fetched.
   */
  private boolean isDifferentFromLastBad(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Called with a fetch result, or with TrackMetadata.empty() when the fetch is skipped. The task
   * and pending item are cleared at once, while the dialog switch waits for the handler.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // The spinner is discarded before dialog 2 is shown, so both are never open at the same
          // time.
          Radio254424.this.removeDialog(3);
          String statusText;
          // Identity comparison: this relies on TrackMetadata.empty() returning one shared instance.
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            String newLine = System.getProperty("line.separator");

            // Trace: a station titled "Jazz" with song title "Blue" gives "Jazz", two line
            // separators, then "Blue". An empty song title leaves just "Jazz".
            Radio254424.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;

            // An online value of 0 means offline; any other value means online.
            statusText = Radio254424.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // The status block has five lines: online state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate. Each line comes from a formatted string
            // resource.
            statusText = statusText + newLine + Radio254424.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + newLine + Radio254424.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + newLine + Radio254424.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + newLine + Radio254424.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
          }
          else
          {
            Radio254424.this.trackInfoTitle = audioItem.title;
            statusText = "";
          }
          Radio254424.this.trackInfoShoutcast = statusText;
          // Stream results have no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them. The description comes from the playlist item.
          Radio254424.this.trackInfoArtist = "";
          Radio254424.this.trackInfoAlbum = "";
          Radio254424.this.trackInfoYear = "";
          Radio254424.this.trackInfoDescription = audioItem.description;
          Radio254424.this.trackInfoScrollY = 0;
          Radio254424.this.showingTrackInfo = true;
          Radio254424.this.showDialog(2);
          Radio254424.this.isDifferentFromLastBad(audioItem.uri);
        }
      });
    }
  }

  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the list position set in onCreateItemContextMenu, and the group id selects
    // the action.
    int position = item.getItemId();
    if (position != -1)
    {
      int action = item.getGroupId();
      switch (action)
      {
      // Group 6 stores the item and opens the spinner. onPrepareDialog starts the real fetch.
      case 6: 
        if (this.playlist != null)
        {
          AudioItem targetItem = this.playlist.getItem(position);
          if (targetItem != null)
          {
            this.pendingTrackInfoItem = targetItem;
            showDialog(3);
          }
        }
        break;
      // Groups 1 to 3 follow the same chain: first the write-settings grant, then the storage
      // permission, then setItemAsSound. Each step may pause for the user.
      case 1: 
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            saveWithStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2: 
        if (this.notificationSoundEnabled) {
          if (canWriteSettings()) {
            saveWithStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3: 
        if (this.alarmSoundEnabled) {
          if (canWriteSettings()) {
            saveWithStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      // Share text comes from buildNowPlayingText for the chosen row. It is sent with ACTION_SEND
      // as plain text, so the user picks the target app.
      case 4: 
        if (this.shareEnabled)
        {
          String nowPlaying = null;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null)
            {
              nowPlaying = buildNowPlayingText(audioItem);
              if (nowPlaying.length() == 0)
              {
                nowPlaying = getString(R.string.listening_to, new Object[] { ActivityIntentFactory.getAppName(this, this.accentColor) });
              }
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
              startActivity(shareIntent);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Group 11 queues a download that starts playback when it finishes. Only downloadable,
      // non-live items qualify.
      case 11: 
        if (this.playlist != null)
        {
          AudioItem playItem = this.playlist.getItem(position);
          if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.type.isLiveStream()))
          {
            // Two separate ids from IdGenerator keep the play and load PendingIntents from
            // matching each other, because PendingIntents with equal intents and request codes are
            // shared.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = playItem.title;
            Intent playIntent = new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX", Radio254424_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", title);
            }
            // The play intent carries a PendingIntent that starts the manager's load of the
            // playlist file, built by createLoadIntent.
            Intent loadIntent = Radio254424_PlaylistManager.createLoadIntent(this, "Radio254424_playlist.json");
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null)
            {
              // With the cache service bound, the download goes through a direct call. Otherwise a
              // DOWNLOAD intent with the same URI and autoplay PendingIntent is sent to start
              // AudioCacheService.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(playItem.uri, false, true, playPendingIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", playItem.uri);
                downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Pause (group 16) and stop (group 17) act only when the chosen row is the current track of
      // the playlist the service holds.
      case 16: 
        if (this.audioService != null) {
          if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setPlayWhenReady(false);
            Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

            startService(audioServiceIntent);
          }
        }
        break;
      case 17: 
        if (this.audioService != null) {
          if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setPlayWhenReady(false);

            Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(audioServiceIntent);
          }
        }
        break;
      // Group 12 downloads without autoplay, and live streams are skipped.
      case 12: 
        if (this.playlist != null)
        {
          AudioItem downloadItem = this.playlist.getItem(position);
          if ((downloadItem != null) && (downloadItem.isDownloadable())) {
            if (!downloadItem.type.isLiveStream())
            {
              Intent downloadIntent = null;
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(downloadItem.uri);
              }
              else
              {
                downloadIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", downloadItem.uri);

                downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);

                startService(downloadIntent);
              }
            }
          }
        }
        break;
      // Cancelling a download needs a bound cache service. There is no intent fallback for it.
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Group 18 rewinds the row to 0. On the service's current track it also seeks the player.
      // Otherwise only the stored cache position is reset, which needs the cache service. The list
      // is redrawn only if something was reset.
      case 18: 
        boolean playlistChanged = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.playerType = 3;
            this.audioService.setPlayWhenReady(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
            }
            playlistChanged = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
            playlistChanged = true;
          }
          if (playlistChanged)
          {
            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Groups 14 and 15 both play the chosen row.
      case 14: 
      case 15: 
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Deleting goes through the bound cache service when there is one, and otherwise through a
      // DELETE intent.
      case 19: 
        Intent deleteIntent = null;
        if (this.playlist != null)
        {
          AudioItem playItem = this.playlist.getItem(position);
          if (playItem != null) {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteDownload(playItem.uri);
            }
            else
            {
              deleteIntent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", playItem.uri);

              startService(deleteIntent);
            }
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }

      return true;
    }
    return super.onContextItemSelected(item);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
    // Repeat items need a playlist. Without one, result stays false and the item goes on to super.
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        setRepeatMode(mode, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(mode, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(mode, null);
        result = true;
      }
      break;
    // The shuffle items do not set result, so super.onOptionsItemSelected is also called for them.
    case R.id.shuffle_mode_off: 
    {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      setPlaylistMode(mode, null);
      break;
    }
    case R.id.shuffle_mode_on: 
    {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
      setPlaylistMode(mode, null);
      break;
    }
    // The scroll position is saved before the list is rebuilt by the manager.
    // restoreScrollPosition reads it back when the new playlist arrives.
    case R.id.refresh: 
      savePlaylistState();
      expandPlaylist();
      
      getEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;
    // Starts the service with its stop action directly, without any playlist check.
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(audioServiceIntent);
      }
      result = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    case R.id.share: 
      String nowPlaying = "";
      // Trace: the service plays "Song A" with a shareable URI. The text is the listening_to
      // string formatted with "Song A", then a space, then the URI. The no_track placeholder never
      // counts as a title.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.hasShareableUri())) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      // Fallback text: listening_to formatted with the app name.
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] { ActivityIntentFactory.getAppName(this, this.accentColor) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(shareIntent);

      result = true;
      break;
    default:
      break;
    }
    return (result) || (super.onOptionsItemSelected(item));
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  private boolean canWriteSettings()
  {
    // From API 23, writing system settings needs a separate user grant. Below that it is always
    // allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Records the pending action, then either applies the sound at once or asks for
   * WRITE_EXTERNAL_STORAGE. The answer comes back in onRequestPermissionsResult with requestCode
   * as its code.
   */
  private void saveWithStoragePermission(int requestCode, int position)
  {
    this.pendingType = requestCode;
    this.pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When Android wants a rationale, the dialog comes first. Only the positive button goes on
      // to the system request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Anything other than
            // the positive button drops the pending action.
            switch (which)
            {
            case -2: 
              Radio254424.this.pendingType = -1;
              Radio254424.this.pendingPosition = -1;
              break;
            case -1: 
              // Uses the stored pendingType as the request code, so onRequestPermissionsResult can
              // pick the sound type.
              ActivityCompat.requestPermissions(Radio254424.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio254424.this.pendingType);

              break;
            default: 
              Radio254424.this.pendingType = -1;
              Radio254424.this.pendingPosition = -1;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Radio254424.this.pendingType = -1;
            Radio254424.this.pendingPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), okClickListener, onCancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1: 
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setItemAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
      }

      // Once the sound has been applied synchronously, the pending action is finished and cleared.
      this.pendingType = -1;
      this.pendingPosition = -1;
    }
  }

  /**
   * Explains the request in a dialog. The positive button opens the system write-settings screen
   * for this package, and its result returns to onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    this.pendingType = requestCode;
    this.pendingPosition = position;

    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          Radio254424.this.pendingType = -1;
          Radio254424.this.pendingPosition = -1;
          break;
        case -1: 
          Intent intent;
          intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
          
          Radio254424.this.startActivityForResult(intent, 50);
          break;
        default: 
          Radio254424.this.pendingType = -1;
          Radio254424.this.pendingPosition = -1;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Radio254424.this.pendingType = -1;
        Radio254424.this.pendingPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), okClickListener, onCancelListener);
  }

  private boolean hasPhoneService()
  {
    // A missing TelephonyManager is treated as a phone. Phone type 0, which is PHONE_TYPE_NONE,
    // means no phone service.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private void showToast(String text)
  {
    // Null or empty text shows nothing.
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  private static String getEventName()
  {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The playlist is handed over through the manager's static slot before the SAVE intent starts
   * the service, so it is in place when the service handles the request.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.action.SAVE", null, this, Radio254424_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254424_playlist.json");

    Radio254424_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }

  /**
   * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A maxAgeMillis of
   * 0 is passed straight through to the manager.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.action.LOAD", null, this, Radio254424_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254424_playlist.json");

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Seeds the manager with an empty playlist that carries the id, shuffle mode, repeat-off setting
   * and owner class. It then passes the four resource arrays and the file name, and asks for a
   * save after expansion. The result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    // The application context is used for this intent, while the other manager intents use the
    // activity.
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254424_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.playlistId = "Radio254424/radio_playlist_8";

    builder.source = Playlist.PlaylistSource.AUTOMATIC;

    builder.shuffleMode = getPlaylistMode();

    builder.repeatMode = Playlist.RepeatMode.OFF;

    builder.ownerClassName = getClass().getName();

    Radio254424_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254424_track_files);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254424_track_titles);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254424_track_descriptions);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254424_track_types);

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254424_playlist.json");

    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * If the menu item does not exist yet, startProgressOnReady is set so onCreateOptionsMenu can start
   * the spinner later.
   */
  private void startRefreshAnimation()
  {
    boolean animationStarted = false;

    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_refresh_progress);
      animationStarted = true;
    }
    this.startProgressOnReady = (!animationStarted);
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressOnReady = false;
  }

  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      // -1 means no row is fully visible, as happens with an empty list, so row 0 is stored
      // instead.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());

            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before the expansion or pause
          // that follows.
          editor.commit();
        }
      }
    }
  }

  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(0);

    if (prefs != null)
    {
      // With no saved value the list scrolls to row 0.
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    // The mode is applied to both playlist objects, ours and the service's, which may be different
    // instances. It is then stored as "PLAYLIST_MODE".
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist playlist = null;
    if (this.audioService != null) {
      playlist = this.audioService.getPlaylist();
    }
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());

        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    // The service gets the mode through its setter, and it is stored as "REPEAT_MODE". Loaded and
    // expanded playlists still start with repeat off, because the receiver forces it.
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  public void onPause()
  {
    super.onPause();
    // The scroll position is saved on every pause, so it is on disk before the activity can be
    // stopped.
    savePlaylistState();
    this.retainingInstance = false;
  }

  private void updatePlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    // The adapter is created once and later only gets a new playlist, which keeps the
    // RecyclerView's adapter instance stable.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio254424));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    // The auto-start runs only once both the playlist and the service exist. Otherwise the flags
    // wait for onServiceConnected.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean playingSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Trace: a stopped service plays the track. A service paused on another playlist also
        // plays it. A service paused or playing on this same playlist is left alone.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingSame))) {
          playTrack(this.autoPlayTrack);
        }
        // Cleared even when nothing was played, so the intent's track is tried once only.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.startPlayback) {
          return;
        }
        boolean playingSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingSame))) {
          playTrack(0);
        }
      }
      this.startPlayback = false;
    }
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist already equals ours, the index matching is skipped.
        if (!currentPlaylist.isEqualTo(this.playlist))
        {
          // A different playlist identity stops here, and the service keeps its own playlist.
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          // The service's current index is kept only if its item is still the item the service
          // reports as current. Otherwise the item is looked up in the new list, first by identity
          // and then by URI.
          if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes on the service's live player state.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
      if (this.playlist != null) {
        // Order: the on-screen playlist first, then the service, then SEQUENTIAL when neither
        // exists.
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getAudioPreferences()
  {
    // A separate, private preferences file shared under a fixed name. getPreferences in
    // savePlaylistState is different, because it is per activity.
    return getSharedPreferences("com.mivorio.dev729177.app931464.AudioActivity", MODE_PRIVATE);
  }

  private void setItemAsSound(int position, int type)
  {
    // External storage must be mounted before anything else is checked, and its failure message
    // names the sound type.
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null)
        {
          // Live streams cannot become a sound, and a ringtone additionally needs a phone radio.
          // Both cases explain themselves with a toast.
          if (item.type.isLiveStream())
          {
            String typeName = getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { typeName }), Toast.LENGTH_LONG).show();

            return;
          }
          if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService gets the item, the playlist's audioFolder and the RingtoneManager
          // type. It reports back through the SetRingtoneService broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM", item);

          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);

          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeName = getSoundTypeName(type);

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeName }), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int type)
  {
    int resId;
    // Only the three RingtoneManager types used by this screen are accepted. Any other value
    // throws IllegalArgumentException.
    switch (type)
    {
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    String shuffleMessage;
    String repeatOneMessage;
    String repeatMessage;
    // Play hands the playlist over and starts the current index, or 0 when there is no playlist,
    // with player type 3.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

        audioServiceIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", trackIndex);

        audioServiceIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);

        startService(audioServiceIntent);
        
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(audioServiceIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(audioServiceIntent);
      }
    }
    else
    {
      Playlist.RepeatMode curMode;
      if (id == R.id.prev)
      {
        // Previous and next go to the service only while it plays this playlist. Otherwise only
        // the local playlist's cursor moves and the rows are redrawn.
        if (isPlayingCurrentPlaylist())
        {
          Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

          startService(prevIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

          startService(nextIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new state.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
          shuffleMessage = getString(R.string.audio_shuffle_is_on);

          setPlaylistMode(newMode, shuffleMessage);
        }
        else
        {
          Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
          shuffleMessage = getString(R.string.audio_shuffle_is_off);

          setPlaylistMode(newMode, shuffleMessage);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. The current mode
        // comes from the playlist, then the service, then OFF.
        curMode = this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        switch (curMode)
        {
        case OFF: 
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
          repeatOneMessage = getString(R.string.repeating_current_song);

          setRepeatMode(newMode, repeatOneMessage);
          break;
        }
        case ONE_TRACK: 
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
          repeatMessage = getString(R.string.repeating_all_songs);

          setRepeatMode(newMode, repeatMessage);
          break;
        }
        case ALL_TRACKS: 
        {
          Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
          repeatMessage = getString(R.string.repeat_is_off);

          setRepeatMode(newMode, repeatMessage);
          break;
        }
        default:
          break;
        }
      }
    }
  }

  /**
   * Trace: title "Morning", artist "A", no album, year "1999" gives "Morning (A, 1999)". A
   * shareable URI is then appended after a space. The result is always formatted through
   * listening_to, even when empty.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String listeningToText = "";
    if (audioItem != null)
    {
      if ((audioItem.title != null) && (audioItem.title.length() > 0))
      {
        listeningToText = audioItem.title;

        String actText = audioItem.artist;
        String dirText = audioItem.album;
        String locText = audioItem.year;

        boolean hasAct = (actText != null) && (actText.length() > 0);
        boolean hasDir = (dirText != null) && (dirText.length() > 0);
        boolean hasLoc = (locText != null) && (locText.length() > 0);
        if ((hasAct) || (hasDir) || (hasLoc))
        {
          listeningToText = listeningToText + " (";
          if (hasAct)
          {
            listeningToText = listeningToText + actText;
            if (hasDir) {
              listeningToText = listeningToText + ", " + dirText;
            }
            if (hasLoc) {
              listeningToText = listeningToText + ", " + locText;
            }
          }
          else if (hasDir)
          {
            listeningToText = listeningToText + dirText;
            if (hasLoc) {
              listeningToText = listeningToText + ", " + locText;
            }
          }
          else if (hasLoc)
          {
            listeningToText = listeningToText + locText;
          }
          listeningToText = listeningToText + ")";
        }
        if (audioItem.hasShareableUri())
        {
          if (listeningToText.length() > 0) {
            listeningToText = listeningToText + " ";
          }
          listeningToText = listeningToText + audioItem.uri;
        }
      }
      else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
      {
        listeningToText = audioItem.uri;
      }
    }
    listeningToText = getString(R.string.listening_to, new Object[] { listeningToText });

    return listeningToText;
  }

  private static boolean isExternalStorageMounted()
  {
    // Compares with Environment.MEDIA_MOUNTED's value. Read-only mounts do not count.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // False whenever either side is missing. Most UI updates from the service are gated on this
    // check.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  private void syncPlaybackState()
  {
    if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
    {
      if (this.audioService.hasCurrentTrack())
      {
        // The title is rewritten only when trackTitleView is null, which happens after onStop or
        // playTrack has cleared it.
        if (this.trackTitleView == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getCurrentPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Starts the one-second progress loop while the service is playing.
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null)) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updateControls(this.audioService.isPlaying());
    }
  }

  /**
   * Swaps play and pause: pause shows only while this playlist is playing.
   */
  private void updateControls(boolean isPlaying)
  {
    int pauseButtonVisibility = View.GONE;

    int playButtonVisibility = View.VISIBLE;

    if ((isPlaying) && (isPlayingCurrentPlaylist()))
    {
      pauseButtonVisibility = View.VISIBLE;
      playButtonVisibility = View.GONE;
    }
    else
    {
      pauseButtonVisibility = View.GONE;
      playButtonVisibility = View.VISIBLE;
    }
    // The buttons are looked up lazily, because this can run before onCreate has cached them.
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(playButtonVisibility);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(pauseButtonVisibility);
    }
  }

  private void setCurrentTimeText(String text)
  {
    // The view is looked up lazily. When the layout has no such view, the call does nothing.
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is recorded even when no title view exists, so onSaveInstanceState still keeps
    // it.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * The local playlist's index is set even when playback cannot start.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item comes from the adapter, so the call needs an adapter and an index inside its range.
    AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;
    if ((audioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setPlayWhenReady(false);
      Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      audioServiceIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);

      startService(audioServiceIntent);
      
      // Clearing the cached view makes the next syncPlaybackState rewrite the title for the new
      // track.
      this.trackTitleView = null;
      // When the service is not yet bound, it is bound with the same play intent, and the
      // connection callback syncs the UI. Otherwise the UI is synced at once.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(audioServiceIntent, this.audioConnection, 1);
      }
      else
      {
        syncPlaybackState();
      }
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files and the playback state on a
   * background thread, then redraws the list if anything changed. The activity field must be set
   * before the task is executed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
  {
    Radio254424 activity;

    protected final void onCancelled()
    {
    }

    protected final Boolean doInBackground(Object[] params)
    {
      boolean itemsChanged = false;
      if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean netConnected = NetworkState.isConnected();
        boolean wifiConnected = NetworkState.isWifiConnected();
        if (this.activity.audioService != null)
        {
          boolean currentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

          // When the service plays another playlist, currentTrack is AudioItem.empty(). The
          // current-item branch further down is skipped anyway, because it requires
          // currentPlaylist.
          AudioItem currentTrack = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

          int n = this.activity.playlist.size();
          // The isCancelled check lets a cancel from onStop end the loop between items.
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              boolean itemCurrent = item.matches(currentTrack);
              if (this.activity.audioCacheService.isCached(itemUri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                // An item flagged as downloaded has the flag cleared when the presence check
                // fails.
                if (cacheItem.downloaded)
                {
                  boolean inCache = (netConnected) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                  if (!inCache)
                  {
                    this.activity.audioCacheService.setDownloaded(itemUri, false);

                    itemsChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean inCache = (netConnected) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                  if (inCache)
                  {
                    this.activity.audioCacheService.setDownloaded(itemUri, true);
                  }
                  else {
                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }

                  itemsChanged = true;
                }
                // Uses the state read before the updates above, not a re-read value.
                CacheItem.CacheState itemState = cacheItem.state;
                // Queued items are downloaded only over Wi-Fi, and only when downloadable and not
                // live.
                if ((wifiConnected) && (itemState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && ((!currentPlaylist) || (!itemCurrent)))
                {
                  // A PLAYING or STREAMING mark on any item other than the service's current track
                  // is reset to STOPPED.
                  this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);

                  itemsChanged = true;
                }
              }
              // The service's current item is marked STREAMING, PLAYING or PAUSED to match the
              // service.
              if ((currentPlaylist) && (itemCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  itemsChanged = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);

                  itemsChanged = true;
                }
              }
            }
          }
        }
        else
        {
          int n = this.activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              if (this.activity.audioCacheService.isCached(itemUri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                if (cacheItem.downloaded)
                {
                  boolean inCache = (netConnected) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                  if (!inCache)
                  {
                    this.activity.audioCacheService.setDownloaded(itemUri, false);

                    itemsChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean inCache = (netConnected) && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());

                  if (inCache)
                  {
                    this.activity.audioCacheService.setDownloaded(itemUri, true);
                  }
                  else {
                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }

                  itemsChanged = true;
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(itemsChanged);
    }

    protected final void onPostExecute(Boolean itemsChanged)
    {
      // Redraws only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (itemsChanged.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
