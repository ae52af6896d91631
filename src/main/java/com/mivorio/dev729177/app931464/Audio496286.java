/*
 * Shows one audio playlist as a list with player controls and keeps both in step with a bound
 * playback service. The playlist is built straight from resource arrays, or, when it is
 * expandable, a separate playlist manager service loads, expands and saves it and reports back by
 * local broadcast. Each loaded playlist is merged into the playback service so that the service's
 * current track keeps its place. onStart binds the service and registers three local receivers,
 * and onStop saves, unbinds and unregisters, so every use of audioService has to allow for null.
 * Per-track context menu actions set system sounds after permission steps, share text, show track
 * info through managed dialogs 2 and 3, or drive the audio cache, while shuffle and repeat modes
 * are kept in shared preferences.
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Handles clicks on its own control buttons, taps on list rows and context menu creation for list
 * rows; the adapter is given this activity as all three listeners in refreshList.
 */
public class Audio496286 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list of tracks; layoutManager is kept so that saveListState and restoreListIndex can
     * read and set the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A receiver field is non-null only while it is registered: onStart creates and registers each
     * one only when it is null, and onStop unregisters it and sets it back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy, so it is null until
     * the first bind completes; every use in this class checks it first.
     */
    private AudioService audioService;
    /**
     * True when the track arrays call for a managed playlist; it decides whether onCreate loads
     * through the manager, whether onStop saves and whether onRestart reloads, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific autoPlayTrack is waiting, track 0 is played once both the service
     * and the playlist are present; onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;

    /**
     * The refresh item from the last options menu, or null when the menu has none;
     * startProgressOnReady remembers a request to show refresh progress made before that item
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressOnReady;
    /**
     * Whether the options menu should keep the refresh item; set when the playlist is expandable
     * and saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Keys in the shared preferences file from getPrefs; the values stored are enum name() strings
     * that are read back with valueOf.
     */
    protected static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    protected static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate so the track info dialog,
     * refresh state and title survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String RESTORE_START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the activity's own preferences (getPreferences), a different file from the one
     * getPrefs opens.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Contents of track info dialog 2: showTrackInfo fills them and onPrepareDialog copies them
     * into the dialog views; they are saved in the instance state so the dialog can be rebuilt
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * A URI compared against in isDifferentFromLastBad; when a live stream's URI equals it, the
     * stream lookup is skipped and empty info is shown. Being volatile, a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
     * a recreated activity still treats the lookup as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelling progress dialog 3 or destroying the activity cancels it.
     */
    AsyncWorker trackInfoTask;
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static NavigationHelper sharedHelper = new NavigationHelper();

    /**
     * These three codes serve as context menu group ids, as permission request codes and as
     * pendingPermissionRequest values, so a code chosen in the menu comes back unchanged in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Both are -1 when no sound-setting request is waiting; they are set before a permission is
     * asked for and reset after a denial, a cancel or a result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * True only when the service is bound and its playlist is the same playlist as this activity's
     * by isSamePlaylist; used to ignore service broadcasts and seek events that belong to another
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * serviceBound is set on connection and serviceBinding as soon as bindService is called;
     * onStart binds only when both are false, which keeps a second bind from starting while one is
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Builds the lower-case event name, "audio_event", each time it is called.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only is treated as absent.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The last text passed to setTrackTitle; comparing it with the no_track string decides whether
     * the title may be replaced, and it is saved in the instance state.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * One Toast is reused so that a fast series of messages replaces the shown text rather than
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours used until applyThemeColors replaces them from the theme or the toolbar
     * swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * The cache connection holder is cleared when the cache service disconnects; the sync task is
     * cancelled in onStop.
     */
    private CacheState cacheConnectionHolder;
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the row context menu; each is checked both when the menu is built and
     * again when an entry is selected.
     */
    private boolean ringtoneMenuEnabled  = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;

    private boolean shareMenuShown = false;
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIntentFactory, and share text uses
     * it to fetch the app name.
     */
    int accentColor = -1;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the activity; showTrackInfo and the info lookups post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
     * onServiceConnected and refreshList first sees both a playlist and the service plays it once
     * and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * A null TelephonyManager counts as capable; only a device that reports PHONE_TYPE_NONE is
     * treated as unable to ring, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The saved preference wins over the playlist and the service. savedShuffleMode defaults to
     * SEQUENTIAL whenever the preferences exist, so the fallbacks apply only when getPrefs returns
     * null; with nothing saved the result is SEQUENTIAL even if the playlist holds SHUFFLE.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Same precedence as currentShuffleMode, with OFF as the saved default.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * From API 23 writing system settings needs a grant made on the system settings screen; below
     * that it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Connection for the playback service; the service may be shared with other screens, so on
     * connect it decides whether to push this playlist into it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService: get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            // The flag is set before updatePlayerUi so any code it reaches sees the service as
            // bound.
            serviceBound = true;
            updatePlayerUi();
            // A paused service on this playlist makes the elapsed time blink, as it does after a
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // A service with no playlist, or an empty one, takes this playlist without starting
            // playback. If it already holds the same playlist, its instance is adopted so the list
            // shows the service's current index and state. A service playing another list is left
            // as it is.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A waiting auto-play request is carried out here when the service connects after
                // the playlist already exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after connecting because the modes may now come from the
            // service's playlist.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    /**
     * Connection for the audio cache service; on connect it asks the service to merge the older
     * cache file and switch to the file for this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioCacheService: get the service instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            // requestMergeAndDelete is called before setCurrentFilename, so the older file is
            // handed over before the service starts using the per-activity file.
            audioCacheBound = true;

            audioCacheService.requestMergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFilename("Audio496286_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Both the bound flag and the cache holder are cleared on disconnect.
            audioCacheBound = false;
            cacheConnectionHolder = null;
        }

    };

    /**
     * Each tick shows or hides the elapsed time and flips blinkVisible, so the time flashes while
     * paused; stopTimeBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself 1000 ms
     * later only while the service reports playing, so the chain ends by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar!= null) {
                int curTime = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    setCurrentTime(TimeFormatter.format(curTime));
                } else {
                    seekBar.setProgress(curTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year that are
     * non-empty in brackets, then the URI when it may be shared. For title "Song", artist "A", no
     * album and year "1999" the text is "Song (A, 1999)". With no title the URI alone is used, and
     * a null item gives an empty string; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // The brackets are added only when at least one of artist, album and year is
            // non-empty, and entries after the first are joined with ", ".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlaying += " (";
                if (hasArtist) {
                    nowPlaying += artist;
                    if (hasAlbum) nowPlaying += ", " + album;
                    if (hasYear) nowPlaying += ", " + year;
                } else if (hasAlbum) {
                    nowPlaying += album;
                    if (hasYear) nowPlaying += ", " + year;
                } else if (hasYear) {
                    nowPlaying += year;
                }
                nowPlaying += ")";
            }

            if (audioItem.hasShareableUri()) {
                if (nowPlaying.length() > 0) nowPlaying += " ";
                nowPlaying += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: checks the storage write permission. When it is missing the
     * request code equals soundType, so onRequestPermissionsResult can map the answer back; the
     * pending fields carry the track index across that round trip. When it is granted the sound is
     * set at once and the pending fields are reset.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the sound type set
                                        // at the top of the method, so the request code matches a
                                        // REQUEST_ constant.
                                        ActivityCompat.requestPermissions(Audio496286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The three request codes map to the matching RingtoneManager types; any other value
            // sets nothing.
            switch (soundType) {
                case REQUEST_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with the player's state, returning whether any record changed. owner is
     * read from the background thread and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496286 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatedCacheInfo = false;
            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean allowCacheDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The player's current item is compared only when the service is on this
                    // playlist; otherwise an empty item is used, which no row is expected to
                    // match.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playerAudioItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    // isCancelled is checked between items, so cancelling from onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlayerAudioItem = audioItem.matches(playerAudioItem);
                            if (owner.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays enabled only with network
                                    // available, a non-empty file name and that file present on
                                    // disk; when any check fails its downloaded flag is cleared.
                                    // For example, with no network every downloaded entry is
                                    // marked not downloaded.
                                    boolean enableCache = networkAvailable && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!enableCache) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        updatedCacheInfo = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean enableCache = networkAvailable && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (enableCache) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedCacheInfo = true;
                                }

                                // The state comes from the CacheItem fetched at the top of this
                                // iteration. Queued entries start downloading only when downloads
                                // are allowed and the item is downloadable and not a live stream.
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                if (allowCacheDownload && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isPlayerAudioItem) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updatedCacheInfo = true;
                                    }
                                }
                            }
                            // Runs even for items without a cache record: the player's current
                            // item gets STREAMING, PLAYING or PAUSED from the service's live
                            // state.
                            if (isCurrentPlaylist && isPlayerAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedCacheInfo = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updatedCacheInfo = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound only the file consistency checks run; no
                    // playback status is written.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (owner.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean enableCache = networkAvailable && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!enableCache) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        updatedCacheInfo = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean enableCache = networkAvailable && (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (enableCache) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedCacheInfo = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null && owner.audioCacheService == null) {
                // cache service not bound: nothing to update
            }
            // Returned as a Boolean; onPostExecute casts it back and refreshes the list only when
            // it is true.
            return updatedCacheInfo;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updatedCacheInfo = (Boolean) result;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && updatedCacheInfo && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The same listener is given to both buttons, so it tells them apart by the which argument;
     * cancelling goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(clickListener)
                .setNegativeButton(clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First step of setting a sound on API 23 and above: asks the user to allow writing system
     * settings. The positive button opens the system screen for this package with request code 50,
     * and onActivityResult resumes with the pending type and index; declining resets both.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int itemIndex) {
        pendingPermissionRequest = permissionType;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
                                Audio496286.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; every other mode
     * resets the shuffle drawable and tints it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (mode) {
                case SHUFFLE:
                    iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist. The
     * activity's playlist shuffles itself, and the service's copies that order when it is empty or
     * the sizes match, so both play the same order; otherwise it shuffles on its own. For example,
     * an order of 10 entries is copied into a 10-item service list, while a 12-item service list
     * reshuffles. The mode is then stored with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean accepted = false;
                if (playlist != null) {
                    Playlist l = playlist;
                    if (l != null && l.shuffleOrder != null) {
                        if (p.items == null || p.items.size() == 0 || l.shuffleOrder.size() == p.items.size()) {
                            p.shuffleOrder = new ArrayList<>(l.shuffleOrder);
                            accepted = true;
                        }
                    }
                }
                if (!accepted) p.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Works out the active colour (navBarColor, or the toolbar theme's primary text colour when it
     * is -1) and the inactive colour (the theme's secondary text colour, else the active one) and
     * tints every control. onCreate calls it with -1 and onToolbarSwatchReady with the status bar
     * colour.
     */
    private void applyThemeColors(int navBarColor) {
        if (navBarColor == -1) {
            int styleResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                activeIconColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.createThemedContext(this, styleResId));
            }
        } else {
            activeIconColor = navBarColor;
        }

        // The inactive colour starts as the active one, so it is still set when the toolbar theme
        // attribute does not resolve.
        inactiveIconColor = activeIconColor;

        int styleResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            inactiveIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.createThemedContext(this, styleResId), activeIconColor);
        }

        ImageView playIconView = (ImageView) findViewById(R.id.play);
        if (playIconView != null) playIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIconView = (ImageView) findViewById(R.id.pause);
        if (pauseIconView != null) pauseIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeIconColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeIconColor);
        ImageView prevIconView = (ImageView) findViewById(R.id.prev);
        if (prevIconView != null) prevIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIconView = (ImageView) findViewById(R.id.next);
        if (nextIconView != null) nextIconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) shuffleIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) repeatIconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeIconColor);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, item not a live stream, and
     * a phone-capable device for ringtones; each failure shows a long toast. When all pass,
     * SetRingtoneService is started with the item, the playlist's audio folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the icon and stores the mode
     * name, so currentRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive colour; ONE_TRACK shows
     * the single-repeat icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView id = (ImageView) findViewById(R.id.indicator_repeat);
        if (id != null) {
            switch (mode) {
                default:
                case OFF:
                    id.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                    id.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    id.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)));
                    id.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    id.setImageDrawable((getResources().getDrawable(R.drawable.ic_repeat_black_24dp)));
                    // The second setColorFilter call replaces this one, so the active colour is
                    // what shows.
                    id.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    id.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Acts only once the time view is known; it leaves the view visible because the blink may have
     * stopped while it was hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view is looked up once and kept; onStop does not clear this field, unlike trackTitleView
     * and seekBar.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev729177.app931464.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL, so the result is non-null whenever the preferences open; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffle;
    }

    /**
     * Same as savedShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) repeat = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        return repeat;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: onCreate passes 86400000, which is 24 hours, or 0 when a track info dialog is
     * being restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.action.LOAD", null, this, Audio496286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496286_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist holding only id, source, modes and owner and stores it as the
     * manager's current playlist, then asks the manager to expand it from the four track resource
     * arrays and save it. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496286_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio496286/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The skeleton has to be in place before the EXPAND intent is sent, since the manager
        // takes the playlist from this static slot.
        Audio496286_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the info necessary to expand the playlist:
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496286_track_files);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496286_track_titles);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496286_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496286_track_types);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496286_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.action.SAVE", null, this, Audio496286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496286_playlist.json");
        Audio496286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track where it is found
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. When the service has no
        // playlist, the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                // Playlist.prepare is called before the playlists are compared.
                Playlist.prepare();
                if (!old.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!old.isSamePlaylist(newPlaylist)) return;
                    // The service playlist's own index is trusted only while the item there is
                    // still the service's current item; otherwise the current item is searched for
                    // in the new list, first as an item and then by URI. For example, if the
                    // current item moved from position 4 to 6, indexOf gives 6.
                    int index = old.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(old.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so rows show it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved row. A waiting auto-play starts only when the service is stopped, or paused on
     * another playlist, so playback already running on this list is not restarted; the request is
     * cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496286));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the saved first row, defaulting to 0, and scrolls there.
     */
    private void restoreListIndex() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
     * the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh item for the progress layout; before the menu exists only the request is
     * remembered, and onCreateOptionsMenu applies it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    /**
     * Clears any remembered request as well as the progress view.
     */
    private void hideRefreshButton() {
        startProgressOnReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call because onStop drops it. When the service is not on this playlist, every
     * control is reset to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean isPrepared = audioService.hasCurrentTrack();
                if (isPrepared) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached, no status is set,
                    // or the status is "no track", so a message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int curTime = audioService.getCurrentPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTime(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress chain while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; the time label follows the drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so none of them still shows playback markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes index the current track, hands this playlist to the service without auto-play and
     * sends the play action with the index. The item comes from the adapter, and nothing is sent
     * when the adapter or the service is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view lets updatePlayerUi rewrite the title for the new track.
            trackTitleView = null;
            // When the service is not yet bound, the play intent is used for binding and
            // onServiceConnected updates the UI; otherwise the UI is updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Play is hidden and pause shown only when the service is playing this playlist; a service
     * playing another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be applied and saved
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * A null value counts as not different, so it leads to the empty-info path.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Finishes an info lookup: clears the task and pending item, then posts the dialog work to the
     * handler so it runs on the handler's thread whichever thread calls this. That work removes
     * progress dialog 3, fills the info fields and shows dialog 2, which onPrepareDialog fills
     * from them.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // With no metadata only the item title is shown. With metadata the song title
                    // follows after a blank line, for example "Radio", a blank line, then "Tune",
                    // and the status lines list online state, listeners, peak, maximum and
                    // bitrate.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                        status = getString(trackInfo.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Artist, album and year are cleared and the scroll reset, so nothing is left
                    // over from an earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()  {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 keeps the controls' default background; the status bar colour goes to
     * applyThemeColors, where -1 means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared helper decides with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Request code 50 comes back from the write-settings screen. resultCode is not read; the
     * permission is checked directly, and when it is now granted and a request is pending,
     * setSoundWithPermission continues with the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is in place after super.onCreate, since the stub and buttons are looked up
        // next.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496286_activity_title);

        // The controls stub is inflated before the buttons are looked up. NO_ID leaves the
        // inflated root with the id from its own layout, which onToolbarSwatchReady later finds as
        // a LinearLayout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) musicControls.setVisibility(View.GONE);
        }

        // set listeners on the control buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the list itself.
        recyclerView.setHasFixedSize(true);

        /**
         * Use a linear layout manager
         */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityIntentFactory.getAccentColor(this);
        }

        boolean showingInfo = false;
        // Restores the track info dialog fields, the title and the refresh state; a pending lookup
        // item also counts as showing info for the load decision below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);

            startProgressOnReady = savedInstanceState.getBoolean(RESTORE_START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher asked for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, as after recreation during a load, no
        // new request is sent. expandable is only recomputed on a fresh start, since a restored
        // value exists otherwise.
        if (Audio496286_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496286_track_types, R.array.Audio496286_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio496286_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            // When not busy: an expandable playlist is loaded by the manager and arrives later by
            // broadcast; otherwise it is built from the resource arrays at once and shown with
            // refreshList.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496286_track_types, R.array.Audio496286_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;
                if (showingInfo) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio496286/playlist_7";
                // The four arrays give file, title, description and track type per track, read by
                // matching position.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio496286_track_files,
                        R.array.Audio496286_track_titles,
                        R.array.Audio496286_track_descriptions,
                        R.array.Audio496286_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad banner into the content layout.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied first; onToolbarSwatchReady may replace them.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is kept only when shareMenuShown is set, and the refresh item only when
        // needRefreshAction is set; a progress request made before the menu existed is applied
        // here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that also takes the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int modeItem = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = submenu.findItem(modeItem);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            int modeItem;
            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    default:
                    case OFF: modeItem = R.id.repeat_mode_off; break;
                    case ONE_TRACK: modeItem = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeItem = R.id.repeat_mode_all; break;
                }
                submenuItem = submenu.findItem(modeItem);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item.
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                handled = true;
                // Share text prefers the service's now-playing text unless it is "no track",
                // followed by the shareable URI; else the playlist's current item; else the app
                // name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityIntentFactory.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so the rebuilt list comes back to the
            // same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Builds the row menu: the group id holds the action (6 info, 1 to 3 sounds, 4 share) and the
     * item id holds the row position, and onContextItemSelected reads both back. Nothing is added
     * for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Runs the action chosen from a row menu. The first switch covers the groups built in
     * onCreateItemContextMenu; groups 11 to 19 are checked only when it did not handle the
     * selection. Any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;
        Intent intent = null;
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case REQUEST_RINGTONE:
                    handled = true;
                    if (ringtoneMenuEnabled) {
                        // Sound entries go through the write-settings check first and then the
                        // storage permission in setSoundWithPermission.
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        } else {
                            setSoundWithPermission(REQUEST_RINGTONE, index);
                        }
                        handled = true;
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    handled = true;
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        } else {
                            setSoundWithPermission(REQUEST_NOTIFICATION, index);
                        }
                        handled = true;
                    }
                    break;
                case REQUEST_ALARM:
                    handled = true;
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (!canWriteSettings) {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        } else {
                            setSoundWithPermission(REQUEST_ALARM, index);
                        }
                        handled = true;
                    }
                    break;
                // Shares one row's text through ACTION_SEND, with the app name when the built text
                // is empty.
                case 4:
                    handled = true;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityIntentFactory.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                        break;
                    }
                    break;
                // The item is stored before showDialog(3), since onPrepareDialog starts the lookup
                // from it.
                case 6:
                    handled = true;
                    AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                    break;
            }
            if (!handled) {
                switch (groupId) {
                    // Download, then play: the play intent carries the index, player type,
                    // playlist id, manager prefix, title and a PendingIntent that reloads the
                    // playlist; it is wrapped in a PendingIntent for the cache service to fire
                    // when the download finishes. Fresh IdGenerator codes keep these
                    // PendingIntents from matching earlier ones.
                    case 11:
                        handled = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                String fromUri = audioItem.uri;

                                Playlist parentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
                                if (parentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID", parentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX", Audio496286_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio496286_PlaylistManager.createLoadIntent(this, "Audio496286_playlist.json");
                                playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                                this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent onDownloaded = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (onDownloaded != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(fromUri, false, true, onDownloaded);
                                    } else {
                                        intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", fromUri);
                                        intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT", onDownloaded);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download without playing, directly or through a DOWNLOAD intent with
                    // AUTOPLAY false.
                    case 12:
                        handled = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the cache service bound; otherwise nothing is sent.
                    case 13:
                        handled = true;
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        handled = true;
                        playTrack(index);
                        eventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist.
                    case 16:
                        handled = true;
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setPlayWhenReady(false);

                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        handled = true;
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setPlayWhenReady(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Rewinds the row: the current track is also sought to 0, and the stored cache
                    // position is reset to 0 whenever the cache service is bound; the list is then
                    // redrawn.
                    case 18:
                        handled = true;
                        if (audioService != null && playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                            boolean updated = false;
                            if (isCurrentTrack) {
                                audioService.playerType = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getItemUri(index), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Deletes the row's download, directly or through a DELETE intent.
                    case 19:
                        handled = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }
        if (!handled) return super.onContextItemSelected(item);
        else return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service when it plays this list; otherwise they only move this playlist's index and
     * redraw, so the next play starts there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                String message;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                String message;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
            }
        }
    }

    /**
     * Builds managed dialogs: 2 shows track info and 3 is the progress shown during a lookup. The
     * info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the button and cancel clear showingTrackInfo, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes dialog 3, so the next
                        // showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on each showDialog, including after recreation. For dialog 2 each section is shown only
     * when its text is non-empty; for dialog 3 the lookup for pendingTrackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A live stream is queried with StreamInfoTask unless its URI equals lastBadHtml, in
            // which case empty info is shown at once. An asset is read through a file descriptor
            // by AssetInfoTask, and any other item by URI through MetadataTask.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        final StreamInfoTask task = new StreamInfoTask(new StreamInfoListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoResultCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fromUri = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.audioFolder : null;
                            // Asset items are opened relative to the playlist's asset folder when
                            // one is set, e.g. "sounds/a.mp3" (none while a restored screen's list
                            // is still loading).
                            String assetPath = (assetFolder != null && !"".equals(assetFolder))
                                    ? assetFolder + "/" + fromUri : fromUri;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then shows the item without
                            // metadata.
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and a toast tells of it;
                // posting defers that until onPrepareDialog finishes.
                if (handler != null) {
                    // The error task is posted through the handler, like the other dialog changes.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }

    }

    /**
     * Binds the playback service with the START action unless already bound or binding, registers
     * the three receivers, then redraws the player from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev729177.app931464.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app931464.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the playlist is managed and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio496286_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the cache pass between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is released
        // too. Both binding flags are cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh progress and any remembered request.
        hideRefreshButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The row position is saved on every pause so it is current whenever the activity is
        // recreated.
        saveListState();

        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the base class finishes
        // destroying.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return, a managed playlist is refreshed according to the manager's stored status:
     * expanded lists are expanded again and saved lists are reloaded with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio496286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The info dialog's scroll is read from the live view, so the restored dialog opens at the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View p = trackInfoView.findViewById(R.id.scrollview);
            if (p != null) {
                trackInfoScrollY = p.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(RESTORE_START_PROGRESS_KEY, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Negative positions, such as -1 for a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Mirrors service broadcasts on the controls; broadcasts are dropped unless the service is on
     * this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These broadcasts are for ALL audio services, so check
            // they are for this client first:
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateName);
                switch (pbState) {
                    // Stopped resets the seek bar and time, shows the play button, stops the blink
                    // and clears the title unless it already reads "no track".
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                }
                // Every state change redraws the rows so their playback markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track"; while the service is stopped, other text is
                // replaced by an empty title unless the title already reads "no track".
                String newText = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newText = "";
                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
                // The error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; a grant sets the sound for
     * pendingTrackIndex. An empty result array means the request was cancelled, and the pending
     * fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists back from the manager: a loaded or expanded list replaces this one while
     * keeping the user's modes, is merged into the service and is shown. A failed load falls back
     * to expanding, and only ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares with the old list:
                // true when the service is bound and either has no playlist or holds this one.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist p = Audio496286_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The current modes, saved ones first, override those stored in the loaded
                    // file.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // A loaded list is saved again, and the service gets it directly when it was
                    // on this list or had none.
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list makes the time blink again, as after a Paused
                    // broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist p = Audio496286_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (isPlayingCurrentPlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress is hidden even when the manager hands back no playlist.
                hideRefreshButton();
            } else if ("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev729177.app931464.Audio496286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

}
