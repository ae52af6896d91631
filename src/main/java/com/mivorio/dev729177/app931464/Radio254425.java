/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * Buttons and menus send play, pause, stop, previous and next intents to the service, and state,
 * position and now-playing text come back as local broadcasts to AudioServiceReceiver. The
 * playlist is built straight from string-array resources, or, when those resources mark it
 * expandable, it is loaded or expanded by Radio254425_PlaylistManager, which answers through
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so broadcast-driven updates arrive only between those two calls. Per-track context
 * menus fetch metadata into a dialog, share a track, or set it as a ringtone, notification or
 * alarm sound once the needed permissions are granted.
 */
package com.mivorio.dev729177.app931464;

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
import android.graphics.PorterDuff;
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

public class Radio254425 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  //region Fields

  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. Unlike its name
   * suggests, KEY_GETTING_TRACK_INFO stores the parcelable AudioItem whose lookup was still
   * running, not a boolean.
   */
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static boolean enabled = true;
  /**
   * Shared static helper that isParentReachable uses to decide whether the parent screen can be
   * navigated to.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * True when the options menu should keep the refresh item. It is set for expandable playlists
   * and survives recreation through KEY_NEED_REFRESH_ACTION.
   */
  private boolean needRefreshAction;
  /**
   * Records that a refresh spinner was requested. It is also saved in the bundle, so an expand
   * still running after a rotation gets its spinner back when the new menu is created.
   */
  private boolean startProgressOnReady;
  private int toolbarColor;
  /**
   * Whether the track-type and track-file resources describe an expandable playlist. It decides
   * between loading through the manager and building from resources, and whether onStop and
   * onRestart talk to the manager at all.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. It asks for track 0 to
   * start once, and is cleared by whichever of onServiceConnected or refreshPlaylistAdapter gets
   * to act on it first.
   */
  private boolean autoPlayPending;
  /**
   * The activity's playlist. onServiceConnected may replace it with the service's own instance,
   * and PlaylistManagerReceiver replaces it with each loaded or expanded list.
   */
  private Playlist playlist;

  private MenuItem refreshMenuItem;

  /**
   * Set when a non-configuration instance is retained and cleared again on each onPause.
   */
  private boolean retainingInstance;

  /**
   * -1 means the accent colour is not resolved yet. onCreate fills it once, and it is passed to
   * ActivityIntentFactory.getAppName when a share text has to fall back to the app name.
   */
  int accentColor = -1;
  //endregion

  //region Support for analytics

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio254425_activity_title);
  }

  /**
   * Builds share text for one item: the title, then any album, artist and year in brackets, then
   * the URI when it is shareable, all wrapped in the listening_to string. For example, title
   * "Morning", no album, artist "Band" and year "1999" give "Morning (Band, 1999)". An item with
   * no title falls back to its URI alone. A null item yields listening_to with an empty string.
   */
  private String getListeningToText(AudioItem item)
  {
    String str = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // The brackets appear only when at least one of album, artist or year is non-empty. Album
        // comes first, and artist and year follow it separated by commas. With no album, the text
        // starts with the artist, or with the year alone when there is no artist either.
        if (hasAlbum || hasArtist || hasYear)
        {
          String listenTo = title + " (";
          if (hasAlbum)
          {
            listenTo += album;
            if (hasArtist)
            {
              listenTo += ", " + artist;
            }
            if (hasYear)
            {
              listenTo += ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear)
            {
              listenTo += year;
            }
          }
          else
          {
            listenTo += artist;
            if (hasYear)
            {
              listenTo += ", " + year;
            }
          }
          title = listenTo + ")";
        }
        // The title is non-empty on this branch because of the check above, so the conditional
        // always adds a space before the URI.
        if (item.hasShareableUri())
        {
          str = ((title.length() > 0) ? title + " " : title) + item.uri;
        }
        else
        {
          str = title;
        }
      }
      else
      {
        // No usable title, so the raw URI is used; if it is empty or null too, the result carries
        // an empty string.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
        {
          str = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  private static String getEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  //endregion

  String trackInfoTitle;
  /**
   * Text shown by the track-info dialog. setTrackInfo fills these fields, and onSaveInstanceState
   * and onCreate carry them across recreation so a reopened dialog shows the same content.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private Toast toast = null;

  /**
   * Starting foreground colours for the control icons and texts, replaced by applyColorTheme once
   * the toolbar theme or swatch is known.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;

  /**
   * Set when playerConnection connects. Every use below checks it for null, because the bind
   * completes asynchronously after onStart or playTrack.
   */
  private AudioService audioService;
  /**
   * audioServiceBound turns true in onServiceConnected, and audioServiceBinding turns true as soon
   * as bindService is called. Together they stop onStart from binding twice, and onStop clears
   * both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;

  /**
   * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
   * send intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private CacheState cacheConnectionHolder;

  /**
   * Background cache reconciliation task, cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private boolean cacheServiceBound;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  /**
   * Last text handed to setTrackTitle. It is saved in the bundle and compared with the no_track
   * string when playback stops or the now-playing text changes.
   */
  private String statusText;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the main thread. Lookup callbacks
   * use it to touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * A ringtone request waiting for a permission: type 1, 2 or 3 as in requestRingtoneSet, plus the
   * list position. -1 in either field means nothing is pending. Every permission outcome resets
   * both fields.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;

  /**
   * Gates for the ringtone, notification, alarm and share context actions. onCreateItemContextMenu
   * and onContextItemSelected both check them, so an action runs only when its flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean showShareAction = false;

  /**
   * Screen rotation read in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none. It is played once and
   * then reset to -1, and it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  /**
   * True while the track-info dialog is open. The dialog's button and cancel listeners clear it,
   * and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's description. It is saved on rotation and reset to 0 for
   * each new lookup.
   */
  int trackInfoScrollY;
  /**
   * Item whose metadata is being fetched. It is non-null from the context-menu choice until
   * showTrackInfo, a cancel or onDestroy.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * The running metadata lookup. It is cancelled in onDestroy and when the progress dialog is
   * cancelled.
   */
  AsyncWorker trackInfoTask;
  /**
   * URI of a stream whose lookup failed. isDifferentFromLastBad compares against it so the same
   * stream is not queried again. It is volatile so a write made on another thread is seen by the
   * main thread.
   */
  volatile String lastBadHtml;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Each tick flips the current-time text between visible and invisible, so the time flashes while
   * playback is paused. For example, with blinkVisible false the view is hidden and the flag
   * becomes true, so the next tick shows it again. stopBlinking stops the timer and forces the
   * text visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Radio254425.this.currentTimeView != null)
      {
        TextView textView;
        int visibility;

        if (Radio254425.this.blinkVisible)
        {
          textView = Radio254425.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          textView = Radio254425.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        textView.setVisibility(visibility);
        Radio254425.this.blinkVisible = !Radio254425.this.blinkVisible;
      }
    }
  });

  /**
   * Once-a-second position refresh. It reads the service position, shows it, and schedules itself
   * again only while the service is playing, so the loop ends by itself after a pause or stop. A
   * position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run()
    {
      if (Radio254425.this.audioService != null)
      {
        // With a seek bar, both the bar and the time text are updated. Without one, only the text
        // is, and the repeat is posted through the time view instead.
        if (Radio254425.this.seekBar != null)
        {
          int currentPosition = Radio254425.this.audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            Radio254425.this.seekBar.setProgress(currentPosition);
            Radio254425.this.setTimeText(formatTime(currentPosition));
          }
          else
          {
            Radio254425.this.seekBar.setProgress(currentPosition);
            Radio254425.this.setTimeText("0:00");
          }
          if (Radio254425.this.audioService.isPlaying()) {
            Radio254425.this.seekBar.postDelayed(Radio254425.this.progressUpdater, 1000L);
          }
        }
        else
        {
          isTimeDisplayEnabled();
          int currentPosition = Radio254425.this.audioService.getCurrentPosition();
          if (currentPosition != -1) {
            Radio254425.this.setTimeText(formatTime(currentPosition));
          } else {
            Radio254425.this.setTimeText("0:00");
          }
          if (Radio254425.this.audioService.isPlaying()) {
            Radio254425.this.currentTimeView.postDelayed(Radio254425.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  //region Feature switches fixed for this activity

  private static boolean isSeekSupported()
  {
    return false;
  }

  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }

  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }

  private static boolean isCacheSyncEnabled()
  {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  //endregion

  private static String formatTime(int position)
  {
    // Turns a service position into display text through TimeFormatter.
    return TimeFormatter.format(position);
  }

  /**
   * Sets up the controls and the list, restores saved state, reads the launch extras and obtains a
   * playlist. The RecyclerView and layout manager must exist before the playlist branch, because
   * refreshPlaylistAdapter and restoreScrollPosition use them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio254425_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id from their own layout instead of taking the
      // stub's id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once. -1 marks the colour as not yet known.
    if (accentColor == -1)
    {
      accentColor = ActivityIntentFactory.getAccentColor(this);
    }

    boolean gettingTrackInfo;
    // Restoring after recreation. gettingTrackInfo starts as the dialog-open flag and also turns
    // true when an item's lookup was still pending, which makes the playlist request below use a
    // max age of 0.
    if (savedInstanceState != null)
    {
      gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
      pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null)
      {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // Puts the previous status or now-playing line back on screen before the service reconnects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressOnReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // For example, a launcher start gives true, while a rotation (bundle present) or a
    // notification tap gives false, so an existing session is not restarted with track 0.
    autoPlayPending = (savedInstanceState == null) && !fromNotification;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the list. A fresh start only recomputes the expandable flag, and shows the
    // spinner when an expand is under way.
    if (!Radio254425_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio254425_track_types,
          R.array.Radio254425_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Cached playlist may be up to one day old unless track info is being restored
        requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built directly from the four resource arrays under the fixed
        // playlist id, with the stored shuffle mode and repeat off, and are shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Radio254425/radio_playlist_9";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio254425_track_files,
            R.array.Radio254425_track_titles,
            R.array.Radio254425_track_descriptions,
            R.array.Radio254425_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio254425_track_types,
            R.array.Radio254425_track_files);
      }
      if (Radio254425_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.load(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 derives the control colours from the toolbar theme before any toolbar swatch has arrived.
    applyColorTheme(-1);
  }

  //region Menu handling

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds the options menu. The share item stays only when showShareAction is set, and the
   * refresh item stays only when needRefreshAction is set. The refresh item is kept in
   * refreshMenuItem so showRefreshAction and hideRefreshAction can swap its action view later, and
   * a spinner requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressOnReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles the options menu. result marks an item as consumed. The shuffle items leave it false,
   * so they are also passed to the superclass, and any unknown item goes there as well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        // The scroll position is stored first so refreshPlaylistAdapter can restore it when the
        // expanded list arrives.
        saveScrollPosition();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      // The repeat items need an activity playlist. Without one they fall through to the
      // superclass.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      // The share text prefers what the service says is playing, even if the service is playing
      // another list. Otherwise it uses the activity's current item, and otherwise the app name.
      // For example, now-playing "Jazz" with a shareable URI gives listening_to("Jazz") followed
      // by a space and the URI.
      case R.id.share:
      {
        String str = "";
        if ((audioService != null) && (audioService.hasCurrentTrack()))
        {
          String nowPlayingText = audioService.getNowPlayingText();
          // The placeholder no_track text is not worth sharing, so it is skipped and only the URI
          // may remain.
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
              !nowPlayingText.equals(getString(R.string.no_track)))
          {
            str = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.hasShareableUri())
          {
            if (str.length() > 0)
            {
              str += " ";
            }
            str += currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          str = getListeningToText(playlist.getCurrentItem());
        }

        String stringToShare = (str.length() == 0) ?
            getString(R.string.listening_to, ActivityIntentFactory.getAppName(this, accentColor)) : str;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
        startActivity(intent);
        result = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Stop goes through a service intent. result is true even without a service, so the
      // superclass never sees this item.
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;
      default:
        break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Applies a shuffle mode to the activity's list and to the service's list, then stores its name
   * under PLAYLIST_MODE with a synchronous commit. A toast appears only for a non-empty message.
   * The menu items pass null, and the shuffle indicator passes its on or off text.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }

  /**
   * Same pattern for repeat mode: service first, then the activity's list, then REPEAT_MODE in
   * preferences, with an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }
  //endregion

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasCellularService())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches a context action by group id, with the item id as the track index. An id of -1 and
   * unknown groups go to the superclass, and every handled group returns true even when its guard
   * skips the work.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
      // Only stores the item and shows the progress dialog. onPrepareDialog then starts the actual
      // lookup.
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Ringtone, notification and alarm take the same route. With write-settings access the
      // request goes straight on; otherwise the system settings screen is asked for first, and the
      // request code is kept for onActivityResult.
      case 1:
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtoneSet(1, index);
          }
          else
          {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtoneSet(2, index);
          }
          else
          {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            requestRingtoneSet(3, index);
          }
          else
          {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareAllowed)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              String text = getListeningToText(audioItem);
              String stringToShare = (text.length() == 0) ?
                  getString(R.string.listening_to, ActivityIntentFactory.getAppName(this, accentColor)) : text;

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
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

          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
      // Download-and-play for a downloadable, non-live item. It builds a PendingIntent that starts
      // AudioService playing this index in this playlist, with a nested PendingIntent that lets
      // the service reload the playlist file. It then asks the cache to download with autoplay,
      // either directly or through a DOWNLOAD intent when the cache service is not bound.
      // IdGenerator gives each PendingIntent its own request code, so one does not match and
      // replace another.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String songTitle = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX",
                Radio254425_PlaylistManager.getActionPrefix());
            if ((songTitle != null) && !songTitle.isEmpty())
            {
              playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", songTitle);
            }

            Intent loadIntent = Radio254425_PlaylistManager.createLoadIntent(this, "Radio254425_playlist.json");
            playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playMediaFileIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playMediaFileIntent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true, playMediaFileIntent);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT", playMediaFileIntent);
                startService(intent);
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
      // Download without playing, under the same downloadable and non-live checks.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService == null)
            {
              Intent intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              audioCacheService.download(audioItem.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service. Without it the choice is consumed and nothing
      // happens.
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the chosen row is the current track of the list the service
      // is playing, so a stale row cannot stop another list.
      case 16:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.playerType = 3;
          audioService.setPlayWhenReady(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Rewinds a track to 0. For the current track of the service's list, the player seeks and
      // the cached position is reset too. For any other track, only the cached position is reset,
      // which needs the cache service. The list is redrawn only when something changed.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setPosition(playlist.getItemUri(index), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPosition(playlist.getItemUri(index), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, directly or through a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService == null)
            {
              Intent intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else
            {
              audioCacheService.deleteDownload(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Keeps the ringtone request pending and asks the user about write-settings access. The positive
   * button opens the system screen for this package with request code 50, which onActivityResult
   * matches. The negative button, any other button and cancelling all drop the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    pendingType = requestCode;
    pendingPosition = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingPosition = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
                startActivityForResult(intent, 50);
                break;
              }
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
          }
        });
  }

  /**
   * For request 50, access is checked again with canWriteSettings instead of trusting resultCode.
   * If it was granted and a request is pending, it goes on to requestRingtoneSet, which may still
   * need the storage permission; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingType != -1) && (pendingPosition != -1))
        {
          requestRingtoneSet(pendingType, pendingPosition);
        }
      }
      else
      {
        pendingType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  private boolean canWriteSettings()
  {
    // Below API 23 there is no runtime write-settings access, so it counts as granted.
    return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
  }

  /**
   * Asks the manager service to load the saved playlist JSON if it is no older than maxAge
   * milliseconds. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
   * receiver start an expand.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.action.LOAD", null,
        this, Radio254425_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254425_playlist.json");
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Cancels a running lookup and clears the pending item before the activity goes away. The
   * service reference is dropped here; unbinding happens in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Stores the list scroll position, the player state and the current index each time the
    // activity leaves the foreground.
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * When an expandable list comes back to the foreground, the manager's last status decides what
   * to do. After EXPANDED a fresh expand is started. After SAVED the file is reloaded if it is at
   * most a day old. Any other status changes nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdBanner.refresh();
      PlaylistStatus status = Radio254425_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Saves the dialog and status state read back in onCreate. The info dialog's scroll offset is
   * read from its ScrollView only while that dialog is showing; otherwise the last stored value is
   * not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * Entry point for lookup results, possibly called off the main thread. The task references are
   * cleared at once. The dialog work is posted to handler: close the progress dialog, store the
   * text, reset the scroll, then show the info dialog.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(
          new Runnable() {
            @Override
            public void run()
            {
              Radio254425.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
              setTrackInfo(item, trackInfo);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              Radio254425.this.showDialog(DIALOG_TRACK_INFO);
              // The return value is not used here. The failed-URL record is set in the lookup's error
              // callback.
              Radio254425.this.isDifferentFromLastBad(item.uri);
            }
          });
    }
  }

  /**
   * Turns metadata into dialog text. TrackMetadata.empty() is compared by reference and means no
   * data. With data, the title becomes the item title, a blank line and the song title, and the
   * stream section lists status, listeners, peak, maximum and bitrate, one per line. Artist, album
   * and year are always cleared, so the dialog hides those sections, and the description comes
   * from the item.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata trackInfo)
  {
    String shoutcast;
    if ((trackInfo != null) && (trackInfo != TrackMetadata.empty()))
    {
      String newLine = System.getProperty("line.separator");
      trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
          item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
      shoutcast = new StringBuilder().append(getString((trackInfo.online != 0) ?
          R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine).
          append(getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine).
          append(getString(R.string.metadata_peak_listeners,
              trackInfo.peakListeners)).append(newLine).
          append(getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners)).append(newLine).
          append(getString(R.string.metadata_bitrate,
              trackInfo.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Runs when the player service binds. If the service already holds the same logical list, the
   * activity adopts the service's instance so both share one current index. If the service holds
   * nothing (null or empty), it receives the activity's list. A different non-empty list is left
   * alone. Then an explicit autoplay track is played, or track 0 when autoPlayPending is set, each
   * only once.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;

      isTimeDisplayEnabled();
      updatePlaybackUi();

      // A paused session of this list makes the time flash straight away after reconnecting.
      if ((audioService != null) && isPlayingCurrentPlaylist()
          && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setPlayWhenReady(isCacheSyncEnabled());
            isCacheSyncEnabled();

            // The adapter must show the same instance the service now drives, or highlighted rows
            // would drift from playback.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setPlayWhenReady(isCacheSyncEnabled());
        }
        isCacheSyncEnabled();

        // check autoplay flag
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared, so a later onStart can bind again. audioService itself is
      // kept until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // On connecting, the cache service is first asked to merge and delete the older
    // audio_cache.dat, and then pointed at this activity's own cache file.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.requestMergeAndDelete("audio_cache.dat");
      audioCacheService.setCurrentFilename("Radio254425_cache.dat");

      isCacheSyncEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The bound flag and holder are cleared, but audioCacheService still holds the old
      // reference.
      cacheServiceBound = false;
      cacheConnectionHolder = null;
      isCacheSyncEnabled();
    }
  };

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  //region Property getters and setters

  private SharedPreferences getPrefs()
  {
    // Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
    return getSharedPreferences("com.mivorio.dev729177.app931464.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Shuffle mode comes from the activity's list, then the service, and defaults to SEQUENTIAL. The
   * null check always passes, because the local starts as null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  //endregion

  private boolean isCachedFileAvailable(String fileName)
  {
    // True only with a bound cache service and a non-empty name whose cache file exists on disk.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(audioCacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * Hands a newly loaded or expanded list to the service while keeping its current track. When the
   * service already holds a list, the new list's player state is copied from the service. A
   * service with no list just receives the new one.
   */
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // The current track index is reconciled only when the service holds another instance than
        // this activity's list, and only for the same logical list. A different list leaves the
        // service untouched.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // For example, if the service's index is -1, or its item at that index differs from the
          // playing item, the playing item is looked up in the new list, first as an item and then
          // by URI. An index of -1 from both searches leaves the new list's current index
          // unchanged.
          if ((trackIndex == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1)
              {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex))
          {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Starts the pause flash, driven by the blinkTimer runnable.
   */
  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  private void stopBlinking()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      // Forces visibility back on, because the blinkTimer may have stopped on an invisible phase.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Zeroes the seek bar and time text, finding the seek bar again if onStop dropped it.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Reloads the content banner once the base class signals a delayed ad load.
    super.onDelayedAdLoad();
    AdBanner.load(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * Binds the player service once, with a START intent, and registers each receiver only if it is
   * not already registered. The final UI refresh does nothing until the service has connected,
   * because updatePlaybackUi requires audioService.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev729177.app931464.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev729177.app931464.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * An expandable list is saved unless the manager is already saving or expanding. The sync task
   * is cancelled, the service is unbound, and all three receivers are unregistered. Dropping
   * trackTitleView makes the next updatePlaybackUi write the now-playing text again, and the
   * spinner is hidden so it is not left running.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio254425_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylistToFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // audioServiceBinding is cleared together with the bound flag so onStart binds again. A bind
    // still in progress is unbound too.
    if (audioServiceBound || audioServiceBinding)
    {
      unbindService(playerConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Routes control clicks. Play pushes the activity's list and current index (0 without a list) to
   * the service. Previous and next go through the service when it is playing this list. Otherwise
   * they only move the activity's own index and redraw the rows, without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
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
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The indicator toggles between the two shuffle modes and toasts the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the activity's
        // list, then the service, else OFF.
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
            : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Sets the list's index, then starts that track only if the adapter returns an item and a
   * service is known. The service gets the activity's list and a PLAY intent with the index.
   * trackTitleView is cleared so updatePlaybackUi rewrites the title. When the service is not
   * bound, the same intent is used to bind, and the connection callback refreshes the UI.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setPlayWhenReady(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          Radio254425.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      trackTitleView = null;
      if (!audioServiceBound)
      {
        audioServiceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Finds the time view lazily, because onCreate does not look it up.
   */
  private void setTimeText(String timeText)
  {
    if (currentTimeView == null)
    {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text can still be saved and
   * compared.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True when the service holds the same logical list as the activity. The receivers and control
    // updates act only in that case.
    return (audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Syncs the controls with the service, but only for this list. The title is written only when
   * trackTitleView is null, and while playing, the once-a-second progress loop is started through
   * the time view.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && isPlayingCurrentPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && (currentTimeView != null))
        {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }

      updateControlVisibility(audioService.isPlaying());
    }
  }

  private void updateControlVisibility(boolean isPlaying)
  {
    // Play and pause are shown alternately, and pause shows only while this list is actually
    // playing.
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isDifferentFromLastBad(String trackUrl)
  {
    // A null URL also returns false, so a stream without a URL skips the network lookup and shows
    // empty info.
    return (trackUrl != null) && !trackUrl.equals(lastBadHtml);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  //region PlaylistManager handling

  private void startPlaylistExpand()
  {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio254425_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Radio254425/radio_playlist_9";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio254425_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio254425_track_files);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio254425_track_titles);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio254425_track_descriptions);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio254425_track_types);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254425_playlist.json");
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter once and later only swaps its playlist, then restores the scroll position.
   * With a known service, autoplay happens only if the service is stopped, or paused on another
   * list. Either branch consumes its flag and clears autoPlayPending, while a missing service
   * leaves both flags for onServiceConnected.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio254425));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null))
    {
      // check autoplay flag
      if (autoPlayTrack >= 0)
      {
        boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
        {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Handles the service's broadcasts and ignores every one of them unless the service is playing
   * this activity's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio254425.this.isPlayingCurrentPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
        intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf throws for
        // null or unknown names.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          case Preparing:
            if (audioService != null)
            {
              Radio254425.this.setTrackTitle(audioService.getNowPlayingText());
            }
            Radio254425.this.updateControlVisibility(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            isSeekSupported();
            isTimeDisplayEnabled();
            Radio254425.this.updatePlaybackUi();
            updateControlVisibility(true);
            stopBlinking();
            break;
          case Paused:
            updateControlVisibility(false);
            startBlinking();
            break;
          // On stop, the progress and buttons are reset. The title is cleared unless it already
          // shows no_track, so that placeholder stays.
          case Stopped:
            resetProgress();
            updateControlVisibility(false);
            stopBlinking();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(formatTime(seekPosition));
        }
        else
        {
          isTimeDisplayEnabled();
          int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
          setTimeText(formatTime(seekPosition));
        }
      }
      else if ("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        String text = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) &&
              (audioService.getState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if (!"com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Background check of each list item's cache record against files on disk and against the
   * player. doInBackground returns whether any record changed, and onPostExecute redraws the list
   * only then. The activity field must be set before execute, and cancelling stops the loop
   * between items.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio254425 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.audioCacheService != null))
      {
        boolean storageReadable = NetworkState.isStorageReady();
        boolean networkAvailable = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.matches(currentItem);
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A record marked downloaded whose file is missing, or whose storage is
                // unreadable, loses its downloaded flag. A DOWNLOADED state without the flag gets
                // the flag when the file exists, and otherwise falls back to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloadable, non-live items start downloading when the network is up. A
                // record still marked as playing or streaming is set to STOPPED unless it is the
                // current item of the list being played.
                if (networkAvailable && (state == CacheItem.CacheState.QUEUED))
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!isPlayingThisList || !isCurrent))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's record follows the player: STREAMING or PLAYING while it plays,
              // PAUSED while it is paused.
              if (isPlayingThisList && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the downloaded flags are reconciled; play states are left as
          // they are.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task never redraws the list.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Scrolls to the first fully visible row stored by saveScrollPosition, or 0, from this
   * activity's own preferences.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, as with an empty or not yet laid out list, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Hands the current list to the manager through its static slot, then starts SAVE. The slot has
   * to be filled before the service runs.
   */
  private void savePlaylistToFile()
  {
    Intent intent = new Intent("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.action.SAVE", null,
        this, Radio254425_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Radio254425_playlist.json");
    Radio254425_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheSyncEnabled();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  //endregion

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Applies the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
   * current list, give it repeat OFF and the current shuffle mode, reconcile it with the service
   * and refresh the list. A load also writes the list back to file and refreshes the controls,
   * while an expand hides the spinner. PLAYLIST_NOT_LOADED starts an expand, and an ERROR with
   * status ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service check has to run before playlist is replaced, because it compares the
        // service's list with the old one.
        boolean applyToService = true;
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        // Read before the replacement, so the shuffle mode of the old list carries over to the new
        // one.
        Playlist.ShuffleMode shuffleMode = Radio254425.this.getShuffleMode();
        Playlist loadedPlaylist = Radio254425_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          Radio254425.this.refreshPlaylistAdapter();
          Radio254425.this.savePlaylistToFile();

          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekSupported();
          isTimeDisplayEnabled();
          updatePlaybackUi();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
          isCacheSyncEnabled();
        }
        return;
      }
      if ("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Radio254425.this.startPlaylistExpand();
        return;
      }
      if ("com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean applyToService = true;
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = Radio254425.this.getShuffleMode();
        Playlist expandedPlaylist = Radio254425_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          Radio254425.this.refreshPlaylistAdapter();

          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheSyncEnabled();
        }
        hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev729177.app931464.Radio254425.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts, and throws
   * IllegalArgumentException for any other type.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Request codes 1, 2 and 3 also serve as runtime-permission request codes, which
   * onRequestPermissionsResult maps back to ringtone, notification and alarm. Without storage
   * permission, the request stays pending while a rationale dialog or the system prompt is shown.
   * With permission, the sound is set at once and the pending request is cleared.
   */
  private void requestRingtoneSet(int requestCode, int position) {
    pendingType = requestCode;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio254425.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingType);
                    break;
                  default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
          requestCode);
      return;
    }

    switch (requestCode) {
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingPosition = -1;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean hasCellularService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as no
    // phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and,
   * for the ringtone type, a phone radio. Each failure shows its own toast. When all pass,
   * SetRingtoneService receives the item, the playlist's audio folder and the type.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(position))
        {
          audioItem = playlist.getItem(position);
        }
        else
        {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Reuses one Toast, changing only its text, so rapid shuffle or repeat toggles update a single
   * message.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showRefreshAction()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      // Starts the refresh spinner on the menu item. If the menu is not inflated yet,
      // startProgressOnReady stays true so onCreateOptionsMenu can start it later.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressOnReady = pending;
  }

  private void hideRefreshAction()
  {
    // Removes the spinner view and clears the pending flag, so a later menu creation does not
    // restart it.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressOnReady = false;
  }

  /**
   * A toolbar swatch of -1 leaves the controls' background as it is. The fallback colour still
   * recolours the icons and texts.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int fallback)
  {
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
      {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(fallback);
  }

  /**
   * Sets the control colours. activeIconColor comes from the fallback, or from the toolbar theme
   * when the fallback is -1. inactiveIconColor is derived from the theme's secondary text colour.
   * Only activeIconColor is applied here: to play, pause and stop, and to the title and time
   * texts.
   */
  private void applyColorTheme(int fallback)
  {
    // -1 means derive the foreground from the toolbar theme's primary text colour. If there is no
    // theme, the current activeIconColor is kept.
    if (fallback == -1)
    {
      int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        fallback = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, theme));
        activeIconColor = fallback;
      }
    }
    else
    {
      activeIconColor = fallback;
    }

    inactiveIconColor = activeIconColor;

    int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      inactiveIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.createThemedContext(this, theme), activeIconColor);
    }

    ImageView imageView = findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeIconColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeIconColor);
    }
    imageView = findViewById(R.id.stop);
    if (imageView != null)
    {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Creates the two managed dialogs. Cancelling the progress dialog cancels the lookup, and
   * removeDialog then makes the next request build a fresh progress dialog. Both ways of closing
   * the info dialog clear showingTrackInfo, so onSaveInstanceState does not reopen it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For the progress dialog it starts the lookup for
   * pendingTrackInfoItem. A live stream uses StreamInfoTask unless its URL failed before, in which
   * case empty info is shown. An asset is opened from the assets folder for AssetInfoTask, and
   * anything else goes to MetadataTask by URI. With no pending item, an error task is posted.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem pending = pendingTrackInfoItem;
        if (pending != null)
        {
          if (pending.type.isLiveStream())
          {
            if (isDifferentFromLastBad(pending.uri))
            {
              pendingTrackInfoItem = pending;
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio254425_StreamInfoListener(this, pending));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{pending.uri});
            }
            else
            {
              showTrackInfo(pending, TrackMetadata.empty());
            }
            return;
          }

          pendingTrackInfoItem = pending;
          TrackInfoCallback callback = new Radio254425_TrackInfoResultCallback(this, pending);
          if (pending.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String assetUri = pending.uri;
              String audioFolder = playlist.audioFolder;
              // For example, audioFolder "music" and URI "a.mp3" give "music/a.mp3". A null or
              // empty folder uses the URI alone.
              String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ?
                  audioFolder + "/" + assetUri : assetUri;
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio254425_ShowTrackInfoTask(this, pending));
              }
            }
            return;
          }
          MetadataTask metadataTask = new MetadataTask(callback);
          trackInfoTask = metadataTask;
          metadataTask.execute(new String[]{pending.uri});
          return;
        }
        if (handler != null)
        {
          handler.post(new Radio254425_TrackInfoErrorTask(this));
        }
        return;
      case DIALOG_TRACK_INFO:
        // Filled only while the dialog is meant to be visible. Each section's heading, rule and
        // text are shown together when its field is non-empty, and hidden together otherwise.
        if (!showingTrackInfo)
        {
          return;
        }
        if (trackInfoView != null)
        {
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View textLineView = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.album_heading);
          textLineView = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.year_heading);
          textLineView = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          textLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          headerView = trackInfoView.findViewById(R.id.description_heading);
          textLineView = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.VISIBLE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted, so the saved scroll offset is applied after the new description text has
                // been laid out.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (headerView != null)
            {
              headerView.setVisibility(View.GONE);
            }
            if (textLineView != null)
            {
              textLineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  //region Permission support

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument, while
   * the cancel listener covers back-press dismissal.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(listener).
        setNegativeButton(listener).
        setOnCancelListener(cancelListener).
        create().show();
  }

  //endregion
}
