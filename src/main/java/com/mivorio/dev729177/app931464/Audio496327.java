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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons (onClick), for row taps (onItemClick)
 * and for building row context menus (onCreateItemContextMenu), which is why setupList passes this
 * three times to the PlaylistAdapter constructor. Context-menu choices come back through
 * onContextItemSelected with the action in the group id and the row position in the item id.
 */
public class Audio496327 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack and onStart
     * read it so they do not call bindService on a connection that is already live.
     */
    private boolean connected;
    private boolean cacheBound;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * The list shown on screen. It is null until onCreate builds it from resources or
     * PlaylistManagerReceiver installs a loaded one, so every reader checks it first;
     * onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;
    int accentColor = -1;
    /**
     * Action chosen from a row's context menu while permissions are being sorted out: 1 ringtone,
     * 2 notification, 3 alarm, and -1 for none. The same number doubles as the runtime permission
     * request code, so onRequestPermissionsResult can map the answer back to the action.
     */
    private int pendingType = -1;
    /**
     * Row position that goes with pendingType; both are reset to -1 together whenever a request
     * finishes, is declined or is cancelled.
     */
    private int pendingIndex = -1;
    private CacheState cacheConnectionHolder;
    /**
     * Last text put into the track title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again after recreation.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * Set whenever bindService is called with audioConnection, before the connection is confirmed.
     * onStart skips binding while it is set, and onStop unbinds when either this or connected is
     * set, then clears both.
     */
    private boolean bindStarted = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These three flags decide which sound-setting actions onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * shareInMenu controls the per-row share action (group 4); shareEnabled controls whether the
     * toolbar share item stays in the options menu.
     */
    private boolean shareInMenu = false;
    private boolean shareEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset at the end of onPause. During a
     * configuration change the platform calls the retain method after onStop and before onDestroy,
     * so while it is set onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it run where dialogs and views are handled.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
     * a rotation apart from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once, by onServiceConnected or setupList.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be navigated to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; another binder type would throw
            // ClassCastException here. The reference it yields can be null, which the next check
            // handles by skipping all setup.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            connected = true;
            // Without a playlist nothing is synchronised here; setupList later handles auto-play
            // once the list exists.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service has the same non-empty list, so this screen adopts
                // it; it has a different non-empty list, so neither side changes; or it has none
                // or an empty one, so this screen's list is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it holds the same tracks
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index changes made on either side are seen by both.
                        playlist = servicePlaylist;
                        // Each place that hands the service a playlist also sets playerType to 1,
                        // and the same value 1 goes in the PLAYER_TYPE extra of play intents.
                        audioService.playerType = 1;
                        audioService.setPlayWhenReady(false);
                        // The adapter may not exist yet if setupList has not run; when it does
                        // exist it is pointed at the service's instance so the rows reflect the
                        // shared state.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                }
                // A track requested through the launching intent takes priority over a pending auto-play.
                // Both flags are cleared so the track starts only once per launch.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that checks audioService for null still sees it.
            connected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is stored, asked to run requestMergeAndDelete on
            // audio_cache.dat, and then given Audio496327_cache.dat as its current file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestMergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFilename("Audio496327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service holder is dropped with the connection.
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Builds the share text for one item: the title, then any of album, artist and year in
     * brackets separated by commas, then a space and the URI when hasShareableUri is true.
     * Example: title Rain, album Storms, no artist, year 1999, not shareable, gives Rain (Storms,
     * 1999). An untitled item uses its URI alone and a null item gives an empty title; the result
     * always goes through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String info = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket part is added only when at least one of the three fields has text,
                // so a bare title never gets empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    info = info + " (";
                    if (hasAlbum) {
                        info = info + album;
                        if (hasArtist) {
                            info = info + ", " + artist;
                        }
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasArtist) {
                        info = info + artist;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }
                    info = info + ")";
                }

                if (item.hasShareableUri()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }

                title = info;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Reached once writing settings is allowed. It records the pending action, then either asks
     * for storage permission, whose outcome arrives in onRequestPermissionsResult with type as the
     * request code, or, when already granted, calls setAsSound at once and clears the pending
     * state.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees a confirm
            // dialog, and only its positive button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the click
                                // happens later; by then pendingType holds the same value unless
                                // another request has replaced it.
                                ActivityCompat.requestPermissions(Audio496327.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending action so a later
                                // permission or settings result cannot act on a stale row.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Type numbers 1, 2 and 3 map to ringtone, notification and alarm; any other number
            // sets nothing but still clears the pending state below.
            switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives
     * asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; the max age is forwarded unchanged, and callers pass 86400000 ms
     * (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.LOAD", null,
            this, Audio496327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496327_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track fields that onPrepareDialog shows in dialog 2, from live-stream metadata.
     * Example: item title Radio One and song title Blue give Radio One, a blank line, then Blue.
     * The online flag picks the first status line, followed by listener counts and bitrate from
     * the resource formats. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference, so only null or that exact instance
        // counts as having no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String title = item.title;
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                trackTitle = title;
            }

            String status = "";
            if (metadata.online != 0) {
                status += getString(R.string.metadata_status_online) + lineSep;
            } else {
                status += getString(R.string.metadata_status_offline) + lineSep;
            }
            trackShoutcast =
                status +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            // With no metadata trackShoutcast is empty, which makes onPrepareDialog hide that
            // whole section.
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Completion path for the live-stream lookup. The task fields are cleared at once, while the
     * dialog swap is posted to the main-thread handler: progress dialog 3 is removed, the fields
     * are filled, the scroll position is reset to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back-press or a touch outside, so callers reset their pending state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(listener)
            .setNegativeButton(listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * URL of the last live stream whose info lookup failed with error -1 or -3. It is written from
     * StreamInfoTask's error callback, saved across recreation under LastBad7Html, and consulted
     * so a failing stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True only for a non-null URL that differs from lastBadHtml; null yields false, so an item
     * without a URI gets the empty-metadata path instead of a lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view is looked up lazily and cached; playTrack and onStop clear the cache so the next
     * call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Used on API 23 and later when the app may not yet change system settings. The positive
     * button opens the system write-settings screen for this package with request code 50;
     * onActivityResult then checks the permission again and continues to requestStoragePermission
     * with the stored type and index.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Applies the mode in three places: the bound service, the local playlist, and the shared
     * preferences that loadRepeatMode reads, so the saved value wins over both in getRepeatMode.
     * commit writes synchronously. A null or empty message, as the options menu passes, skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev729177.app931464.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One Toast object is reused, so rapid repeat toggles replace the visible text
                // instead of queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Validates before handing work to SetRingtoneService, with a long toast for each failure:
     * external storage must be mounted, a playlist must exist, the index must be valid, the item
     * must not be a live stream, and a ringtone needs phone service. A pendingIndex of -1 fails
     * the index check. The outcome comes back as a RINGTONE_SET or ERROR broadcast. type must be
     * one of the three RingtoneManager constants, because soundTypeName throws for anything else.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean phone = hasPhoneService();
                        if (phone == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index current in the local playlist, then sends a play intent carrying TRACK_INDEX
     * to the service. If audioService is null or the adapter has no item at that index, only the
     * local index changes, which is why auto-play waits for onServiceConnected. When not
     * connected, the play intent is also used for bindService so the connection is set up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces setStatusText to look up the title view again.
                titleView = null;
                if (!connected) {
                    bindStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the playlist manager. An empty
     * shell with this screen's id, manual source, current modes and owner class is registered as
     * the manager's current playlist first, then the EXPAND intent carries the array ids and file
     * name and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED, which
     * replaces the list and ends the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio496327_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio496327/playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the shell is registered by the time the manager receives the
        // intent.
        Audio496327_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio496327_track_files);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio496327_track_titles);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio496327_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio496327_track_types);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496327_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgress();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use and
     * reusing it afterwards, then restores the saved scroll position. With a connected service it
     * also handles auto-play: the requested track, or track 0 when only autoPlayPending is set.
     * Example: service paused on this same list gives no auto-play; service stopped on any list
     * plays.
     */
    private void setupList() {
        // playlistView is found early in onCreate, so only a call made before that returns here.
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio496327));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameAsPlaylist = playlist.isSamePlaylist(currentPlaylist);
                // Precedence makes this isStopped() || (isPaused() && !sameAsPlaylist); a service
                // that is playing is never interrupted by auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback was not started, so it never fires on
                // a later setupList.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameAsPlaylist = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !sameAsPlaylist) {
                    playTrack(0);
                }
            }

            // Cleared only when both a playlist and a service exist. Otherwise onServiceConnected
            // handles the pending auto-play once binding finishes.
            autoPlayPending = false;
        }
    }

    /**
     * Resolves the repeat mode, preferring the saved preference. Because loadRepeatMode defaults
     * to OFF whenever the preferences object exists, the playlist and service fallbacks apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the REPEAT_MODE name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev729177.app931464.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    /**
     * Scrolls to the position saved by saveListPosition in this activity's own preferences, or to
     * the top when none was saved; setupList calls it after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row under listIndex. NO_POSITION, for an empty list or when no
     * row is fully visible, is stored as 0. Nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int listIndex = -1;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /*
        Returns true if the list of tracks being displayed is the same
        list being played.
     */
    private boolean isPlayingThisPlaylist() {
        // Gives false when the service is not bound or no playlist is loaded; prev, next and
        // AudioServiceReceiver use it to decide whether the service or only the local list is
        // affected.
        boolean same = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            same = playlist.isSamePlaylist(currentPlaylist);
        }
        return same;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as allowed;
     * from API 23 the system is asked each time.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Assumes phone service when the TelephonyManager is unavailable; only a reported
     * PHONE_TYPE_NONE makes this false, which hides the ringtone action and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = true;
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated like
     * no storage.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh action is kept in the options menu; onCreate sets it when the playlist
     * can be expanded from resources.
     */
    private boolean refreshNeeded;
    // Shows progress on the refresh action, or defers it until the action exists
    private void showProgress() {
        if (refreshMenuItem != null) {
            // Swapping the refresh item's action view for the progress layout shows a spinner in
            // the toolbar until hideProgress clears it.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred request, so a menu created later
     * does not start spinning.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Registers this screen's playlist with the manager and asks it to write
     * Audio496327_playlist.json; the PLAYLIST_SAVED broadcast needs no action in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.action.SAVE", null,
            this, Audio496327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", "Audio496327_playlist.json");
        Audio496327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item encodes the action as its group id and the row position as its item id,
        // which onContextItemSelected decodes. An invalid position adds no header and no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone action also requires phone service, matching the check setAsSound
            // repeats later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496327_activity_title);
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
        // Delegates to the shared static helper with the key material.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettings. The result code is ignored and the permission is checked again;
        // when allowed and an action is pending, the flow continues with the storage permission,
        // otherwise the pending action is dropped.
        switch (requestCode) {
        case 50:
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play pushes this screen's list and resumes at its current index, or at index 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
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
            // isPlayingThisPlaylist is true only with a non-null service, so the service calls in
            // this branch always have one.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
            // mode and toasting the new state.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        Intent intent;
        boolean logEvent = false;
        switch (id) {
        // Groups 1 to 3 set the row's sound as ringtone, notification or alarm: first the
        // write-settings check, then the storage permission, each of which may detour through a
        // dialog and resume later.
        case 1:
            if (ringtoneEnabled) {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }

            }
            break;
        case 2:
            if (notificationEnabled) {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
            break;
        case 4:
            if (shareInMenu) {
                intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String title = formatNowPlaying(selectedItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to,
                                ActivityIntentFactory.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
        // actual lookup.
        case 6:
            AudioItem showItem = null;
            if (playlist != null) {
                showItem = playlist.getItem(position);
            }
            if (showItem != null) {
                pendingTrackInfoItem = showItem;
                showDialog(3);
            }
            return true;
        // Downloads the row and plays it when finished. A play intent for the audio service
        // carries the index, playlist id, manager prefix, title and a PendingIntent that reloads
        // the saved playlist, and is itself wrapped in a PendingIntent handed to the cache. Each
        // PendingIntent gets its own IdGenerator request code, so the system does not treat it as
        // an earlier one that differs only in extras.
        case 11:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    int reqCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = downloadItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio496327_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Audio496327_PlaylistManager.createLoadIntent(this,
                        "Audio496327_playlist.json");
                    playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(
                        this, reqCode, playIntent, 0);
                    // Without a bound cache service the same request is sent as a DOWNLOAD intent
                    // with AUTOPLAY true, which starts the cache service if needed.
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(intent);
                        }
                        logEvent = true;
                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Group 12 downloads without playing, skipping items that are not downloadable or are live
        // streams.
        case 12:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null) {
                    if (downloadItem.isDownloadable()) {
                        if (!downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service; without one nothing happens.
        case 13:
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            logEvent = true;
            break;
        case 16:
            if (audioService != null && playlist != null) {
                boolean isPlayedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
                if (isPlayedTrack) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Groups 16 and 17 pause or stop only when this row is the service's current track on the
        // same list; other rows are left alone.
        case 17:
            if (audioService != null && playlist != null) {
                boolean isPlayedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
                if (isPlayedTrack) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Rewinds to the start: the playing track is sought to 0, and in either case the cache's
        // stored position for the row's URI is set to 0. Rows are redrawn only if something
        // changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean isPlayedTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
                boolean notifyAdapter = false;
                if (isPlayedTrack) {
                    audioService.playerType = 1;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(position), 0);
                    }
                    notifyAdapter = true;
                } else if (cacheService != null) {
                    cacheService.setPosition(playlist.getItemUri(position), 0);
                    notifyAdapter = true;
                }
                if (notifyAdapter) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the downloaded copy through the bound cache service, or through a DELETE intent
        // when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteDownload(downloadItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", downloadItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496327_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Keys here mirror onSaveInstanceState; missing keys give null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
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
            // AutoPlayTrack defaults to -1, meaning no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio496327_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean canLoad = Playlist.isExpandable(this, R.array.Audio496327_track_types, R.array.Audio496327_track_files);
            playlistExpandable = canLoad;
            if (canLoad) {
                refreshNeeded = true;
                long loadAgeMillis = 86400000;
                if (showingTrackInfo || gettingTrackInfo) {
                    loadAgeMillis = 0;
                }
                loadPlaylist(loadAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio496327/playlist_6";
                builder = builder.fromResources(this,
                    R.array.Audio496327_track_files,
                    R.array.Audio496327_track_titles,
                    R.array.Audio496327_track_descriptions,
                    R.array.Audio496327_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built before onStart binds the service, so setupList finds audioService null and
                // onServiceConnected performs any auto-play.
                playlist = builder.build();
                setupList();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                boolean canLoad = Playlist.isExpandable(this, R.array.Audio496327_track_types, R.array.Audio496327_track_files);
                refreshNeeded = playlistExpandable = canLoad;
            }
            if (Audio496327_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys now adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True while dialog 2 is open; cleared by its button and cancel listeners and saved so the
     * dialog's content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2; an empty or null value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched behind dialog 3; it is parcelled into the saved state so
     * the lookup can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Currently running lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    AsyncWorker trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            break;
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // calls onCreateDialog again.
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.RepeatMode repeatMode;
        boolean processed = false;
        switch (id) {
        case R.id.goto_current_track:
            // goto_current_track always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.refresh: {
            // The scroll position is saved before expanding so setupList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        }
        // The repeat items act only with a loaded playlist; otherwise processed stays false and
        // the superclass handles the item.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.share: {
            // Share text comes from the service when it has a current track: its now-playing text,
            // unless empty or the no_track placeholder, plus the URI when shareable. Otherwise the
            // local current item is formatted. If nothing produced text, the app name goes into
            // the listening_to format.
            String title = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = formatNowPlaying(audioItem);
                }
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to,
                    ActivityIntentFactory.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);

            processed = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Stop is reported as handled even when no service is bound.
            processed = true;
            break;
        }
        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Keep playing across a rotation, stop otherwise
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Without a title the placeholder string is shown.
                    String title = getString(R.string.track_has_no_title);
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out; the saved offset
                            // then restores where the reader was.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Copied into a final local because the callbacks below run later, after
            // pendingTrackInfoItem has been cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Used by the asset and general metadata tasks: closes progress, takes title and
                // description from the item and artist, album and year from the result, or empty
                // strings when the result is null, then opens dialog 2.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onMetadata(MetadataResult result) {
                        removeDialog(3);
                        pendingTrackInfoItem = null;
                        trackTitle = pendingItem.title;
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
                        trackDescription = pendingItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        trackInfoTask = null;
                        showDialog(2);
                    }
                };

                // Three lookup paths: live streams use StreamInfoTask, bundled assets are read
                // through an AssetFileDescriptor, and everything else goes through MetadataTask.
                // Each task is stored in trackInfoTask, so cancel and onDestroy can stop it.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only errors -1 and -3 mark the URL as bad; other failures leave
                                // it eligible for a later attempt.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // A stream that failed before is not queried again; the dialog opens at
                        // once with just the title and description.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String assetPath = pendingItem.uri;
                        // Assets live under the playlist's folder when one is set: folder sounds
                        // and URI bell.mp3 open sounds/bell.mp3.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd works only for assets stored uncompressed; a compressed or absent
                        // asset throws an IOException, handled below.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(afd);
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the dialog still appears with the item's
                        // title and description and no tag fields.
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    pendingTrackInfoItem = null;
                                    trackInfoTask = null;
                                    trackTitle = pendingItem.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(pendingItem.uri);
                }
            } else {
                // With no item to look up, closing the progress dialog and the toast are posted so
                // they run after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio496327.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if ((repeatMenu != null)) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type;
        // Request codes 1 to 3 are the pendingType values used when asking; a grant calls
        // setAsSound with the stored index.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_RINGTONE;
                setAsSound(pendingIndex, type);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(pendingIndex, type);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_ALARM;
                setAsSound(pendingIndex, type);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio496327_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the instance is being carried over a configuration change so onDestroy does
        // not stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

        playerType = PodcastPreferences.getPlayerType(this);
        if (!connected) {
            if (!bindStarted) {
                bindStarted = true;
                Intent intent = new Intent(
                    "com.mivorio.dev729177.app931464.soundboard.action.START",
                    null, this, SoundboardService.class);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
                // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
                // then runs later on the main thread.
                bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // Playback events from the service; AudioServiceReceiver acts on the state, position
            // and error broadcasts.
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
            // Playlist manager results for this screen's requests: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.ERROR");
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

        if (playlistExpandable) {
            if (!Audio496327_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if connected or a bind was started. Resetting bindStarted lets onStart bind again.
        if (connected || bindStarted) {
            unbindService(audioConnection);
            connected = false;
            bindStarted = false;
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

        titleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * Toolbar colour from the palette callback; a value of -1 is ignored and keeps the previous
     * colour.
     */
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        boolean stop = false;
        if (audioService != null && !retainingInstance) {
            stop = audioService.isPlaying();
        }
        if (stop) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Updates the seek bar and elapsed time from the service, then reschedules itself on the seek
     * bar every 1000 ms while playing. It stops when playback stops, when the service is gone, or
     * when onStop has cleared seekBar. A position of -1 is passed to the seek bar and shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position = -1;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick applies the current flag and then flips it, so with blinkVisible starting false
     * the first tick hides the elapsed time and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
                intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped once onStop has cleared seekBar.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
                // A null message leaves the status text unchanged.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service is compared with the list
                // that was on screen before the load.
                boolean isPlayingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap; getRepeatMode prefers the saved preference, so
                // the repeat mode survives reloads.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio496327_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeLoadedPlaylist(playlist);

                    setupList();

                    // The loaded list is written back after the merge has set its current index.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio496327_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeLoadedPlaylist(playlist);

                    setupList();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideProgress();
            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev729177.app931464.Audio496327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string matches no
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Whether the resource arrays describe a playlist that goes through the manager; onRestart
     * reloads and onStop saves only when it is true, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    // Carries the service's current track over to a freshly loaded playlist
    private void mergeLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = loaded.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                loaded.playerState = audioService.getState();
            }

            // Reached unless the service plays an unrelated list.
            audioService.setPlaylist(loaded);
            audioService.playerType = 1;
        }
    }

    /**
     * Reconciles the cache records of every playlist row with the files on disk and with current
     * playback, off the main thread. owner must be set before execute. It returns true if any
     * record changed, and onPostExecute then redraws the rows unless the task was cancelled; the
     * loops check isCancelled so onStop can end them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496327 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean online = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSelected = item.matches(currentItem);
                            // A record marked downloaded whose file is missing, or whose storage
                            // is not ready, is reset to not downloaded; an unmarked record in
                            // state DOWNLOADED is marked downloaded if its file exists and reset
                            // to NONE otherwise.
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReady && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.cacheService.getCacheFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageReady && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = owner.cacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setDownloaded(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only while online; a row left in
                                // PLAYING or STREAMING that is not the service's current item on
                                // this list is set to STOPPED.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(isSamePlaylist && isSelected)) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The service's current item on this list gets STREAMING, PLAYING or
                            // PAUSED from the live player state; when the player is neither
                            // playing nor paused its state is left as it was.
                            if (isSamePlaylist) {
                                if (isSelected) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        dataChanged = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (storageReady && owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.cacheService.getCacheFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageReady && owner.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = owner.cacheService.getCacheFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setDownloaded(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so this cast and the unboxing
            // below never see null.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (owner.playlistView != null) {
                        RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }
}
