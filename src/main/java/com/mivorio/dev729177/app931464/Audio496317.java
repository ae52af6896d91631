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
 * The activity is its own click listener, and also the item-click and context-menu listener for
 * PlaylistAdapter: refreshList passes this three times to the adapter constructor.
 */
public class Audio496317 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean DEBUG = true;

	//region Data members
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 * While it is true, onUserLeaveHint and onDestroy do not send the stop action, so recreating
	 * the activity does not stop playback.
	 */
	private boolean configChanging;

	/**
	 * The activity's own playlist. onServiceConnected replaces it with the service's instance when
	 * both describe the same list, and PlaylistManagerReceiver replaces it with the manager's
	 * result after a load or an expand.
	 */
	private Playlist playlist;

	/**
	 * Obtained from the binder in onServiceConnected and set to null in onDestroy. Every method
	 * checks it for null before calling the service, because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Flag and reference are both set in the cacheConnection callbacks. When cacheService is null,
	 * the download and delete handlers fall back to intents sent to AudioCacheService.
	 */
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the refresh menu item
	 * existed. onCreateOptionsMenu honours it, and it is saved and restored across recreation.
	 */
	private boolean startProgressOnReady;

	// True if the playlist can gain or lose items during execution.
	private boolean playlistExpandable;
	// True when the playlist needs to be refreshed.
	private boolean refreshNeeded;

	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private String statusText;

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection arrives. This stops onStart from
	 * binding twice, and lets onStop unbind a bind that is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Together with autoPlayTrack, describes a start that must wait until both the service and the
	 * playlist exist. autoPlayTrack (-1 for none) is read from the launching intent's
	 * AutoPlayTrack extra, and autoPlayPending starts track 0. onServiceConnected or refreshList
	 * uses each one once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * These flags control which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting, so a disabled entry does nothing even
	 * if its group id arrives.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = false;
	private boolean showShareAction = false;
	/**
	 * Toggled on each blinkTimer tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	// Constants used when requesting runtime permission.
	private static final int RINGTONE_REQUEST_ID = 1;
	/**
	 * These codes are both permission request codes and context-menu group ids.
	 * onContextItemSelected, requestStorageAndSet and onRequestPermissionsResult all switch on the
	 * same values, so they must stay distinct from the share group 4, the track-info group 6 and
	 * the groups 11 to 19.
	 */
	private static final int NOTIFICATION_REQUEST_ID = 2;
	private static final int ALARM_REQUEST_ID = 3;
	/**
	 * Request code for the system write-settings screen opened by startActivityForResult.
	 * onActivityResult matches it to resume the pending sound assignment.
	 */
	private static final int WRITE_SETTINGS_REQUEST_ID = 50;

	/**
	 * The file name is passed to the playlist manager for every load, expand and save. The id is
	 * stamped on each playlist built here so the service can recognise the list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio496317_playlist.json";
	private static final String PLAYLIST_ID = "Audio496317/playlist_5";

	// Saved state during permission requests.
	private int pendingPermissionCode = -1;
	/**
	 * -1 means no request is pending. Both fields are always cleared together once a prompt is
	 * declined, cancelled or answered.
	 */
	private int pendingTrackIndex = -1;

	int accentColor = -1;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity. The track-info code uses it to move dialog work there from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	//endregion Data members

	private ServiceConnection audioConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service is taken from its serviceRef. A
			// connection can arrive after the playlist was built, or before it, in which case the
			// playlist block below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the service's playlist as necessary.
			if (playlist != null && audioService != null) {
				Playlist sPlaylist = audioService.getPlaylist();
				// Three cases. If the service has no tracks, it receives our playlist. If it holds
				// the same playlist, we adopt the service's instance so both share one current
				// index and state, and the adapter is pointed at it. If it holds a different list,
				// that list is left alone.
				if (sPlaylist == null || sPlaylist.size() == 0) {
					// Service has no playlist so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSamePlaylist(sPlaylist)){
					// Service has same playlist as us so take it.
					playlist = sPlaylist;
					audioService.playerType = 1;
					audioService.setPlayWhenReady(false);
					// The adapter exists only after refreshList has run, which for an expandable
					// playlist happens only after the manager's broadcast, so it may still be null
					// here.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(sPlaylist);
					}
				}

				// An explicit track index takes priority over autoPlayPending. For example,
				// launching with AutoPlayTrack=3 plays track 3 and clears both fields, so neither
				// refreshList nor a later reconnect starts it again.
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
		public final void onServiceDisconnected (ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache service first receives the shared file name audio_cache.dat through
			// requestMergeAndDelete, and then this screen's own file name becomes current.
			cacheService.requestMergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFilename("Audio496317_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName className) {
			cacheServiceBound = false;
			// Dropping the holder on disconnect means no cache state is kept for a service that
			// has gone away.
			cacheConnectionHolder = null;
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime. Until that happens, ticks change
			// nothing and blinkVisible is not flipped.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// This runnable reschedules itself on the seek bar every 1000 ms while the service
			// reports playing. The first check after playback stops ends the chain, and onStop
			// nulling seekBar also ends it.
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// A position of -1 means the service has none. The text then reads "0:00", while the
			// bar still receives -1.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				// auto advance 1 second too
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and separating the rest with
	 * ", ". The item's uri is added after a space when it can be shared. An item without a title
	 * yields just its uri. The result is always wrapped in the listening_to string. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private String trackDisplayText(AudioItem item) {
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean doAlbum = album != null && album.length() > 0;
				boolean doArtist = artist != null && artist.length() > 0;
				boolean doYear = year != null && year.length() > 0;
				if (doAlbum || doArtist || doYear) {
					// Append album, artist and year as available.
					title += " (";
					if (doAlbum) {
						title += album;
						if (doArtist) {
							title += ", " + artist;
						}
						if (doYear) {
							title += ", " + year;
						}
					} else if (doArtist) {
						title += artist;
						if (doYear) {
							title += ", " + year;
						}
					} else if (doYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					String songLink = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += songLink;
				}
				result = title;
			} else {
				// Otherwise just show the link if we have one.
				String link = item.uri;
				if (link != null && link.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

    private void requestStorageAndSet(int requestCode, int trackIndex) {
		// The pending values are stored first, because the rationale dialog's listener and
		// onRequestPermissionsResult read them only after this method has returned.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Three paths. If the permission is missing and a rationale is due, a dialog is shown
		// first. If it is missing with no rationale, the request goes out directly. If it is
		// already granted, the sound is set at once and the pending state is cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses pendingPermissionCode, so the answer
										// reaches the matching case in onRequestPermissionsResult,
										// which reads pendingTrackIndex.
										ActivityCompat.requestPermissions(Audio496317.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									default:
										// The negative button, like cancelling, clears both
										// pending fields, so no later result can act on a stale
										// track index.
										pendingPermissionCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have a required permission.
			switch (requestCode) {
				case RINGTONE_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_ID:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action with the playlist file and a maximum age in milliseconds.
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
	 * second into an expand from resources. Callers pass 86400000 (24 hours) or 0.
	 */
	private void loadPlaylistWithinAge(long maxAge) {
		// Load existing playlist if it's not too old.
		Intent load = new Intent("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.LOAD", null, this,
				Audio496317_PlaylistManager.class);
		load.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * The task reference and pending item are cleared at once, so onSaveInstanceState stops saving
	 * the item and the progress dialog's cancel listener no longer cancels a finished task. All
	 * field and dialog updates are posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DTrackInfoPending);
					// Metadata that is null, or the same reference as TrackMetadata.empty(), gives
					// a plain title and no station section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// The stream's song title goes under the item title after two line
						// separators. An empty song title leaves the item title alone.
						trackTitle = metadata.getSongTitle().length() > 0 ?
								item.title + newline + newline + metadata.getSongTitle() :
								item.title;

						String txtOnline =
								metadata.online != 0 ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline);

						String txtCurrentListeners =
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners);

						String txtPeakListeners =
								getString(R.string.metadata_peak_listeners, metadata.peakListeners);

						String txtMaxListeners =
								getString(R.string.metadata_max_listeners, metadata.maxListeners);

						String txtBitrate =
								getString(R.string.metadata_bitrate, metadata.bitrate);

						// The station section has five lines: online status, current/unique
						// listeners, peak listeners, maximum listeners and bitrate.
						// onPrepareDialog shows this block only when it is non-empty.
						trackShoutcast =
								txtOnline + newline +
										txtCurrentListeners + newline +
										txtPeakListeners + newline +
										txtMaxListeners + newline +
										txtBitrate;
					}
					// A stream supplies no artist, album or year here, so they are cleared, and
					// onPrepareDialog hides their rows instead of showing values from an earlier
					// track.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog for DTrackInfo, which copies these
					// fields into the inflated view, so the fields must be set before this call.
					showDialog(DTrackInfo);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Shows a permission rationale dialog.
	 * @param message The message to display in the dialog.
	 * @param onClickListener The button click listener.
	 * @param cancelListener The cancel listener.
	 */
	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener cancelListener
	) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		// Both buttons share one listener, and the callers tell them apart through the which
		// argument. Cancelling goes to the separate cancel listener.
		builder.setMessage(message)
				.setPositiveButton(onClickListener)
				.setNegativeButton(onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the repeat mode, updating the service, playlist, preferences, and notifying the user.
	 * @param mode The repeat mode.
	 * @param message The message to display (null if no message needed).
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The mode is written to the service, the local playlist and the preferences file.
			// getRepeatMode reads the preference first, so the stored value is the one later reads
			// return.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivorio.dev729177.app931464.SoundBoardActivity",
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before any later
				// getRepeatMode call in this same click.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// A single Toast is created lazily and reused, with its text replaced. Repeated
				// taps on the repeat indicator update the message instead of queuing several
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(Audio496317.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Records the last stream address whose info fetch failed with error -1 or -3. While it
	 * matches, requests for that stream skip the network task and show empty metadata. It is saved
	 * and restored under the LastBad key.
	 */
	volatile String lastBadHtml;
	private boolean isDifferentFromLastBad(String html) {
		// A null address counts as not different. For example, with lastBadHtml "x", the input "x"
		// gives false and "y" gives true.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is not bound, or the name is null or empty. Otherwise the
		// service resolves the name to a path and the file system is checked, as CacheSyncTask
		// does for each cached item.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	private void setTrackTitle(String text) {
		// statusText is kept so onSaveInstanceState can store it. The view is looked up lazily,
		// because onStop and playTrack discard the cached reference.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks for the WRITE_SETTINGS permission for ringtone, notification, or alarm.
	 * @param code The permission code.
	 * @param trackIndex The index of the track to set.
	 */
	private void requestWriteSettingsAndSet(int code, int trackIndex) {
		// The pending values are saved, so that after the system settings screen returns,
		// onActivityResult can continue with requestStorageAndSet. WRITE_SETTINGS therefore comes
		// first and the storage permission second.
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this app's package, so the settings screen
								// opens on this app's write-settings toggle.
								intent.setData(Uri.parse("package:com.mivorio.dev729177.app931464"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ID);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    //region Overrides
    @Override
	protected void onUserLeaveHint() {
		// Leaving through home or recents stops playback, except during a configuration change.
		if (audioService != null && !configChanging) {
			if (audioService.isPlaying()) {
				startService(
						new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass()));
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	//endregion Overrides

    //region Implementation of Interfaces
	@Override
	public void onClick(View view) {
		// Play hands the current playlist to the service and starts at its current index, or at 0
		// when there is no playlist. Pause and stop forward the service's action, and prev and
		// next are handled below. The repeat indicator cycles the repeat mode.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
                startService(intent);

				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(
						new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(
						new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, it moves the track. Otherwise only the local
			// selection moves and the list is redrawn, so the next play starts from the new index.
			if (isPlayingThisPlaylist()) {
				startService(
						new Intent(
								audioService.getPreviousAction(),
								null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Not playing this list, so only move the selection.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio496317.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(
						new Intent(
								audioService.getNextAction(),
								null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Not playing this list, so only move the selection.
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio496317.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
            final String message;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
			}

		} else if (id == R.id.indicator_repeat) {
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// naming each new mode.
			final Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
		// removed, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Entries are added with the action as group id and the track index as item id, so
		// onContextItemSelected recovers both from the MenuItem. Invalid indexes produce no menu.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio. setAsSound repeats the
		// check in case the action is reached another way.
		if (showRingtoneMenu && hasTelephony()) {
			menu.add(
					RINGTONE_REQUEST_ID, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(
					NOTIFICATION_REQUEST_ID, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(
					ALARM_REQUEST_ID, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu) {
			menu.add(
					4, index, 0, R.string.audio_context_menu_share);
		}
	}
	//endregion Implementation of Interfaces

	private static final int DOWNLOAD_ITEM_GROUP = 11;
	/**
	 * These group ids are handled by onContextItemSelected. Their values must not clash with the
	 * permission codes 1 to 3, share 4 or track info 6.
	 */
	private static final int DOWNLOAD_FILE_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PRELOAD_FILE_GROUP = 14;
	private static final int PLAY_FILE_GROUP = 15;

	private static final int CLEAR_FILE_GROUP = 18;
	private static final int DELETE_FILE_GROUP = 19;
	private static final int TRACKINFO_GROUP = 6;
    private static final int PAUSE_FILE_GROUP = 16;
    private static final int STOP_FILE_GROUP = 17;

    @Override
	public boolean onContextItemSelected (MenuItem item) {
		// The item id carries the track index. -1 marks an entry that did not come from the track
		// menu, and it goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// This only records the item and shows the progress dialog. The fetch itself starts in
		// onPrepareDialog for DTrackInfoPending, which also runs when that dialog is restored
		// after recreation.
		if (group == TRACKINFO_GROUP) {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					pendingTrackInfoItem = playlistItem;
					showDialog(DTrackInfoPending);
				}
			}

			return true;
		}
		switch (group) {
			case RINGTONE_REQUEST_ID:
				if (showRingtoneMenu) {
					// If WRITE_SETTINGS is already allowed, the flow goes straight to the storage
					// permission step. Otherwise the settings screen comes first, and
					// onActivityResult continues the flow.
					if (canWriteSettings()) {
						requestStorageAndSet(RINGTONE_REQUEST_ID, index);
					} else {
						requestWriteSettingsAndSet(RINGTONE_REQUEST_ID, index);
					}
				}
				break;
			case NOTIFICATION_REQUEST_ID:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStorageAndSet(NOTIFICATION_REQUEST_ID, index);
					} else {
						requestWriteSettingsAndSet(NOTIFICATION_REQUEST_ID, index);
					}
				}
				break;
			case ALARM_REQUEST_ID:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStorageAndSet(ALARM_REQUEST_ID, index);
					} else {
						requestWriteSettingsAndSet(ALARM_REQUEST_ID, index);
					}
				}
				break;
			case 4:
				// Share.
				if (showShareMenu) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// The shared text comes from trackDisplayText, and the app-name
							// fallback is used only when that text is empty.
							String text = trackDisplayText(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ActivityIntentFactory.getAppName(
												Audio496317.this, accentColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio496317.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio496317.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Download followed by automatic play. Missing playlists, missing items, items that
			// cannot be downloaded and live streams return true without doing anything.
			case DOWNLOAD_ITEM_GROUP:
				// Set up intent to play after download.
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}

				// Get the download PendingIntent.
				int id = IdGenerator.next();
				Playlist parentPlaylist = playlist;
				String title = audioItem.title;

				Intent downloadIntent = null;

				Intent playIntent =
						new Intent("com.mivorio.dev729177.app931464.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);

				if (parentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYLIST_ID", parentPlaylist.id);
				}
				playIntent.putExtra(
						"com.mivorio.dev729177.app931464.extra.PLAYLIST_MANAGER_PREFIX",
						Audio496317_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev729177.app931464.extra.TITLE", title);
				}

				// The play intent carries a PendingIntent that reloads this playlist file, so it
				// can be fired after the download with the playlist context it needs.
				Intent loadIntent = Audio496317_PlaylistManager.createLoadIntent(
						this, PLAYLIST_FILENAME);
				playIntent.putExtra(
						"com.mivorio.dev729177.app931464.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				PendingIntent autoPlayPendingIntent =
						PendingIntent.getService(this, id, playIntent, 0);

				if (autoPlayPendingIntent != null) {
					// A bound cache service is called directly. Otherwise the DOWNLOAD action with
					// the same URI and autoplay PendingIntent is sent by startService, which also
					// starts the cache service.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
					} else {
						downloadIntent =
								new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY_INTENT",
								autoPlayPendingIntent);
						startService(downloadIntent);
					}
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(
							this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
				}
				break;
			// A plain download without autoplay, with the same checks and the same direct-call or
			// intent fallback as above.
			case DOWNLOAD_FILE_GROUP:
				if (playlist == null) {
					return true;
				}
				audioItem = playlist.getItem(index);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}
				if (cacheService != null) {
					cacheService.download(audioItem.uri);
				} else {
					Intent cacheServiceIntent =
							new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
					cacheServiceIntent.putExtra("com.mivorio.dev729177.app931464.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				// Cancelling works only through a bound cache service. While it is unbound, the
				// menu action has no effect.
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PRELOAD_FILE_GROUP:
			// Preload and play both start the track through playTrack.
			case PLAY_FILE_GROUP:
				playTrack(index);
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
            case PAUSE_FILE_GROUP:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. For any other row the menu event is consumed without
                // effect.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setPlayWhenReady(false);
							startService(new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass()));
                        }
                    }
                }
                return true;
            case STOP_FILE_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 1;
							audioService.setPlayWhenReady(false);
							startService(new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass()));
                        }
                    }
                }
                return true;
            // Resets the saved playback position to 0. For the current track of this playlist, the
            // service also seeks to 0. For any other track, only the cache position is reset, and
            // only when the cache service is bound. The list is redrawn only when one of these
            // happened.
            case CLEAR_FILE_GROUP:
                if (audioService != null && playlist != null) {
                    boolean doSync = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        doSync = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(index), 0);
                        doSync = true;
                    }
                    if (doSync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
	                        adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
			case DELETE_FILE_GROUP:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Without a bound cache service, the delete is sent as an intent that also
						// starts the service. Otherwise deleteDownload is called directly.
						if (cacheService == null) {
							Intent deleteIntent =
									new Intent("com.mivorio.dev729177.app931464.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev729177.app931464.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteDownload(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496317_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(TrackInfo);
            showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LastBad);

			pendingTrackInfoItem =
					savedInstanceState.getParcelable(GettingTrackInfo);
			// A saved pending item means a track-info fetch was running when the activity was
			// destroyed.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString(TrackInfoTitle);
			trackAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackArtist = savedInstanceState.getString(TrackInfoArtist);
			trackYear = savedInstanceState.getString(TrackInfoYear);
			trackShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

			statusText = savedInstanceState.getString(Status);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady =
					savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshNeeded = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		} else {
			gettingTrackInfo = false;
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not busy, an expandable playlist is loaded from the saved file and a
		// fixed one is built at once from four resource arrays. If it is busy, its coming
		// broadcast supplies the playlist. The expandable flag is then only recomputed on a fresh
		// start, and the spinner is shown while an expand is still in progress.
		if (!Audio496317_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable( this, R.array.Audio496317_track_types, R.array.Audio496317_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is 86400000 ms (24 hours) normally, and 0 while a track-info
				// dialog is shown or being fetched.
				loadPlaylistWithinAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio496317_track_files,
						R.array.Audio496317_track_titles,
						R.array.Audio496317_track_descriptions,
						R.array.Audio496317_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				// A fixed playlist needs no manager round trip, so the list can be filled at once.
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio496317_track_types,
								R.array.Audio496317_track_files);
			}
			if (Audio496317_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBanner.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the rotation at creation, so onPause can tell a rotation from leaving.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			initialRotation =  display.getRotation();
		}
	}

	/**
	 * Stays -1 if no display was found at creation. A real rotation value never equals -1, so
	 * onPause then never stops playback.
	 */
	private int initialRotation = -1;

	/**
	 * True while the track-info dialog should be visible. It is saved under the TrackInfo key,
	 * checked by onPrepareDialog before filling views, and cleared by the dialog's button or by
	 * cancelling.
	 */
	boolean showingTrackInfo;

	/**
	 * Ids for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DTrackInfo = 2;
	private static final int DTrackInfoPending = 3;
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DTrackInfo:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
            case DTrackInfoPending:
            ProgressDialog dialog =
                    new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling cancels the running task and removes the dialog. The next showDialog then
            // creates a new one, and its prepare step starts a new fetch. With no task running,
            // the dialog is only dismissed and kept for reuse.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingTrackInfoItem = null;
                        removeDialog(DTrackInfoPending);
                    }
                }
            });
            return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The share action shows in the bar only when showShareAction is true, and is removed
		// otherwise.
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		//region .. Handle showing share action in options menu
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		//endregion .. Handle showing share action in options menu

		if (refreshNeeded) {
			// The refresh item is kept only when the playlist can be refreshed, and stored so that
			// showRefreshAction can put a spinner in it. A spinner requested before the menu
			// existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is reloaded into the same container that onCreate used.
		AdBanner.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * This method performs final cleanup before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Playback stops when the activity really ends. A configuration change leaves it running.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			startService(
					new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
		}
        if (trackInfoTask !=  null) {
            // The track-info task is cancelled, so that any callback it still delivers finds no
            // pending item.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

		// Cleared so that callbacks arriving after destruction skip every service call.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the expand replaces the list, so refreshList
				// can restore it when PLAYLIST_EXPANDED arrives.
				saveScrollPosition();
				loadPlaylistFromResources();
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
		                .show();
				handled = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// The service's now-playing text is used unless it is empty or the no_track
				// placeholder, and the current item's shareable URI follows after a space. Without
				// a current track in the service, the local playlist's current item is used. The
				// app-name text is the last resort.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// Name wins over link.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					// Append link if available.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying = nowPlaying + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = trackDisplayText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ActivityIntentFactory.getAppName(Audio496317.this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getStopAction(),
									null, Audio496317.this, audioService.getClass()));
				}
				handled = true;
				break;
			// The repeat submenu sets the mode without a toast, and only when a playlist exists.
			// Otherwise handled stays false and the superclass receives the item.
			case R.id.repeat_mode_off:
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
			case R.id.shuffle_mode_off:
				break;
			case R.id.shuffle_mode_on:
				break;
			default:
				break;
		}

		// Items not handled here fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the current Activity moves to the background.
	 */
	@Override
	public void onPause () {
		super.onPause();
		// While playing, playback stops only when the rotation matches the one at creation, which
		// means the user is leaving rather than rotating.
		if (audioService != null && audioService.isPlaying()) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					startService(
							new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass()));
				}
			}
		}
		saveScrollPosition();
		// During a configuration change, the retain callback runs after onPause and sets this back
		// to true, so onDestroy of the old instance still sees it.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case DTrackInfo:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackTitle;
                        if (text == null || text.length() == 0) {
                            // An empty or null title is replaced by the track_has_no_title string,
                            // so the title row is never blank.
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText =
							(TextView)trackInfoView.findViewById(R.id.description_text);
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

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text has been laid
								// out, letting the restored trackInfoScrollY offset take effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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
            case DTrackInfoPending:
                // With no pending item, for example after the task finished but the dialog was
                // restored, the progress dialog is removed and an error toast is shown. This is
                // posted, not done during the prepare call itself.
                if (pendingTrackInfoItem == null) {
	                if (handler != null) {
		                handler.post(new Runnable() {
			                @Override
			                public final void run() {
				                removeDialog(DTrackInfoPending);
				                Toast.makeText(Audio496317.this, R.string.unable_to_get_track_info,
						                Toast.LENGTH_LONG).show();
			                }
		                });
	                }
	                break;
                }

                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // A stream whose address matches the last failed one is not fetched again and
                    // shows empty metadata straight away. For example, after an error -1 for "x",
                    // asking again for "x" opens the dialog with the title only.
                    if (!isDifferentFromLastBad(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
	                    break;
                    }
                    pendingTrackInfoItem = item;
                    StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                        @Override
                        public final void onMetadata(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onError(String html, int error_code) {
                            // Only errors -1 and -3 are recorded, so other failures are tried
                            // again on the next request.
                            if (error_code == -3 || error_code == -1) {
                                lastBadHtml = html;
                            }
                        }
                    });
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                    break;
                } else {
                    pendingTrackInfoItem = item;
                    // The callback removes the progress dialog, copies the artist, album and year
                    // when metadata arrived, and blanks them otherwise. The station section is
                    // always cleared for files.
                    TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onMetadata(MetadataResult metadata) {
							removeDialog(DTrackInfoPending);
							pendingTrackInfoItem = null;

	                        trackTitle = item.title;
	                        if (metadata != null) {
	                            trackArtist = metadata.artist;
		                        trackAlbum = metadata.album;
		                        trackYear = metadata.year;
	                        } else {
	                            trackArtist = "";
		                        trackAlbum = "";
	                            trackYear = "";
	                        }
	                        trackShoutcast = "";
	                        trackDescription = item.description;

	                        trackInfoScrollY = 0;

	                        showingTrackInfo = true;
	                        trackInfoTask = null;
	                        showDialog(DTrackInfo);
						}
	                };
	                if (item.isAsset()) {
		                AssetInfoTask assetTask = new AssetInfoTask(callback);
		                trackInfoTask = assetTask;
		                try {
			                String asset = item.uri;
			                String assetName;
			                // A null or empty audio folder opens the asset name as given.
			                // Otherwise the folder is prefixed: folder "sounds" and uri "a.mp3"
			                // open "sounds/a.mp3".
			                if (playlist.audioFolder == null ||
					                playlist.audioFolder.equals("")) {
				                assetName = asset;
			                } else {
				                assetName = playlist.audioFolder + "/" + asset;
			                }
			                AssetFileDescriptor fd = getAssets().openFd(assetName);
			                assetTask.execute(fd);
		                } catch (IOException e) {
			                e.printStackTrace();
			                trackInfoTask = null;
			                pendingTrackInfoItem = null;
			                if(handler != null) {
				                handler.post(new Runnable() {
					                @Override
					                public final void run() {
						                removeDialog(DTrackInfoPending);
						                pendingTrackInfoItem = null;
						                trackInfoTask = null;
						                trackTitle = item.title;
						                trackArtist = "";
						                trackAlbum = "";
						                trackYear = "";
						                trackShoutcast = "";
						                trackDescription = item.description;

						                trackInfoScrollY = 0;

						                showingTrackInfo = true;
						                showDialog(DTrackInfo);
					                }
				                });
			                }
		                }
	                } else {
		                // Any other item is looked up through its uri by MetadataTask, which
		                // reports through the same callback.
		                MetadataTask metaTask = new MetadataTask(callback);
		                trackInfoTask = metaTask;
		                metaTask.execute(item.uri);
	                }
                }
        }

	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// The repeat submenu entry matching getRepeatMode is checked. Anything other than
		// ONE_TRACK or ALL_TRACKS checks the OFF entry.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
		    SubMenu repeatMenu = repeatItem.getSubMenu();
		    if (repeatMenu != null) {
		    	int selectedRepeat = R.id.repeat_mode_off;
			    switch (getRepeatMode()) {
				    case ONE_TRACK:
					    selectedRepeat = R.id.repeat_mode_single;
					    break;
				    case ALL_TRACKS:
					    selectedRepeat = R.id.repeat_mode_all;
					    break;
				    default:
					    break;
			    }
			    MenuItem item = repeatMenu.findItem(selectedRepeat);
				if (item != null) {
					item.setChecked(true);
				}
		    }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
											String[] permissions,
											int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_ID:
				// An empty result array, as with an interrupted request, is treated as a denial.
				// The sound is set for the saved track index.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Re-expands or reloads an expandable playlist when the activity comes back.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
		// reloads the file if it is under 24 hours old, and any other status does nothing.
		if (playlistExpandable) {
			AdBanner.refresh();

			PlaylistStatus status = Audio496317_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				// Load existing playlist if it's not too old.
				loadPlaylistWithinAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change for onDestroy and
		// onUserLeaveHint.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves UI state for next orientation change.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		// The keys match the reads in onCreate. The dialog's scroll offset is taken from the live
		// view only while the info dialog is showing, and otherwise the last stored value is kept
		// in memory but not written.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GettingTrackInfo, pendingTrackInfoItem);
		}

		outState.putString(LastBad, lastBadHtml);

		outState.putBoolean(TrackInfo, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}

		outState.putString(TrackInfoTitle, trackTitle);
		outState.putString(TrackInfoAlbum, trackAlbum);
		outState.putString(TrackInfoArtist, trackArtist);
		outState.putString(TrackInfoYear, trackYear);
		outState.putString(TrackInfoShoutcast, trackShoutcast);
		outState.putString(TrackInfoDescription, trackDescription);

		outState.putBoolean(StartProgressWhenActionReady, startProgressOnReady);
		outState.putBoolean(NeedRefreshAction, refreshNeeded);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(Status, statusText);
	}

	@Override
	public void onStart () {
		super.onStart();

		// Set up listeners if not already set up.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start. onStop resets both flags, so the next onStart binds
		// again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent =
					new Intent("com.mivorio.dev729177.app931464.soundboard.action.START", null, this,
							SoundboardService.class);
			intent.putExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so starts and stops stay paired without double registration.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app931464.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop () {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio496317_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop listening, also to a bind still pending or whose service disconnected.
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind that was requested but never connected.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart, and the null
		// seekBar also ends the progress updater chain.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Broadcasts are ignored unless the service is playing this playlist. A state change redraws
	 * the list, a position change moves the seek bar and time, and an error message replaces the
	 * track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if not playing this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev729177.app931464.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev729177.app931464.extra.STATE");
				intent.getIntExtra("com.mivorio.dev729177.app931464.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev729177.app931464.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app931464.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev729177.app931464.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app931464.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app931464.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev729177.app931464.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
            }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev729177.app931464.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded list replaces the local one, a
	 * list that did not load triggers an expand from resources, and an expand error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, because the comparison must be
				// made against the old list. A service with no playlist also counts as following
				// this screen.
				boolean isPlayingCurrentPlaylist = audioService != null && (
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio496317_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat and shuffle modes come from this screen's settings, not from the
					// file, so a mode changed while loading is kept.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistFromService(playlist);
					refreshList();
					// The loaded list is written back, so the saved file reflects the synced
					// current index and modes.
					savePlaylist();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
			} else if ("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingCurrentPlaylist = audioService != null && (
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Preserve repeat mode if setting was changed.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio496317_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the load branch, nothing is saved here, because the expand request
					// already asked the manager to save after expanding.
					syncPlaylistFromService(playlist);
					refreshList();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string is turned back into a PlaylistStatus constant, and a name
					// that is not a constant makes valueOf throw.
					switch (PlaylistStatus.valueOf(status)) {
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

	//region Private methods
	/**
	 * Makes sure service playlist has correct current track.
	 * @param target The playlist belonging to the activity.
	 */
    private void syncPlaylistFromService(Playlist target) {
        if (audioService == null || target == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service is on another instance of the same list, its current track is
            // carried over. The current index is kept if its item matches the service's current
            // item. Otherwise the target is searched by item and then by uri, and an index that is
            // still invalid leaves the target's index unchanged.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // The service is on another list; carry its current track over only if that list matches the target.
                if (!servicePlaylist.isSamePlaylist(target)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        index = target.indexOf(serviceItem);
                        if (index == -1) {
                            index = target.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (target.isValidIndex(index)) {
                    target.setCurrentIndex(index);
                }
            }
            // The player state is copied whenever the service has a playlist. In every case the
            // service then receives the target instance.
            target.playerState = audioService.getState();
        }
        audioService.setPlaylist(target);
        audioService.playerType = 1;
    }

	/**
	 * Shows the given time in the current time field.
	 * @param time The formatted time to show.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			// The view is looked up lazily and cached. Before the layout has it, calls are
			// ignored.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local index moves even without a service, so the selection follows the click.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. With no adapter, or no item at that index, nothing is
		// sent to the service.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setPlayWhenReady(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null, Audio496317.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev729177.app931464.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			// Listen to broadcasts that update the UI based on audio state.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Starts the service that sets an audio item as ringtone, notification or alarm sound.
	 * @param index The item index in the current playlist.
	 * @param type The sound type.
	 */
	private void setAsSound(int index, int type) {
		// The checks run in order: storage mounted, valid item, not a live stream, then the
		// ringtone type needs telephony. Each failure shows a toast that names the sound type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(Audio496317.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio496317.this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio496317.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService receives the item, the playlist's audio folder and the
				// RingtoneManager type. Its result broadcasts go to SetRingtoneReceiver.
				Intent intent =
						new Intent(Audio496317.this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				intent.putExtra("com.mivorio.dev729177.app931464.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(Audio496317.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio496317.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets a string representation of the sound type.
	 * @param type The sound type.
	 * @return A string representation of the sound type.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Only the three RingtoneManager types used by setAsSound have labels, and any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String buildAnalyticsEvent() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Launches playlist manager
	 * to get the playlist from resources.
	 */
	private void loadPlaylistFromResources() {
		// An empty playlist that carries only the id and modes is placed in the manager's static
		// slot before EXPAND starts. The manager fills it from the four resource arrays, saves it
		// to the playlist file and broadcasts PLAYLIST_EXPANDED, which hides the spinner shown
		// below.
		Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio496317_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio496317_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496317_track_files);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496317_track_titles);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496317_track_descriptions);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496317_track_types);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the playlist in the list and starts any pending auto play.
	 */
	private void refreshList() {
		// The first call creates the adapter with this activity as its three listeners. Later
		// calls only hand it the new playlist. The scroll position is restored in both cases.
		if (recyclerView == null) {
			return;
		}
        // If this is the first time, create the adapter.
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_audio496317));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
	            adapter.setPlaylist(playlist);
            }
		}


       	restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        // An auto-play track is started only if the service is stopped, or paused on a different
        // list; the index is cleared either way so it is used once.
        if (autoPlayTrack >= 0) {
            // Example: with the service paused on another list and autoPlayTrack 2, track 2
            // starts. With it paused on this list, nothing starts, but the index is still dropped.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
	        }
        } else {
            // With nothing pending, autoPlayPending is left as it is.
            return;
        }
        autoPlayPending = false;
    }

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. loadRepeatModePref answers OFF when nothing is stored, so
		// the playlist, service and OFF fallbacks apply only when it returns null.
		Playlist.RepeatMode mode = loadRepeatModePref();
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
		// Yields SEQUENTIAL, the value mode starts with. onCreate, loadPlaylistFromResources and
		// the playlist receiver store it into each new playlist.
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

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs =
				this.getSharedPreferences("com.mivorio.dev729177.app931464.SoundBoardActivity",
						MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeName =
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row index is kept in this activity's own preferences. It defaults to 0
            // when nothing has been saved.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
	}

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved. NO_POSITION, for an empty list or no fully visible
        // row, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(PREF_LIST_INDEX, listIndex);
                edit.commit();
            }
        }
    }

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean canWriteSettings() {
		// Below Android 6.0 there is no runtime WRITE_SETTINGS check, so settings are treated as
		// writable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony. PHONE_TYPE_NONE, a device
		// without a phone radio, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks if shared external storage is mounted.
	 * @return True if storage is mounted. False otherwise.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressOnReady and
	 * onCreateOptionsMenu shows the spinner once the refresh item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// The refresh item's action view is replaced by the progress layout. hideRefreshAction
			// restores it by setting the action view to null.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Hides the refresh progress action.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// The flag is cleared even without a menu item, so a spinner request made earlier is
			// not applied when the menu is built later.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressOnReady = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev729177.app931464.Audio496317.PlaylistManager.action.SAVE", null, this,
				Audio496317_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev729177.app931464.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from its static slot, so it must be set before the SAVE
		// intent is started. The manager answers with PLAYLIST_SAVED.
		Audio496317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saved-instance keys. onCreate and onSaveInstanceState must use the same key for each field.
	 */
	private static final String LastBad = "LastBad7Html";
	private static final String Status = "StatusText";
	private static final String TrackInfo = "ShowingTrackInfo";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String GettingTrackInfo = "GettingTrackInfo";

	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * The item whose details are being fetched. It is saved as a Parcelable under
	 * GettingTrackInfo, so that after recreation the restored progress dialog's prepare step can
	 * start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	/**
	 * The running info fetch. It is cancelled by the progress dialog's cancel listener and in
	 * onDestroy, and set to null when a result is shown.
	 */
	AsyncWorker trackInfoTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Vertical scroll of the info dialog's description. It is reset to 0 for each new track, saved
	 * on recreation and reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;

    private CacheState cacheConnectionHolder;
	//endregion Private methods

    //region Public properties
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	//endregion Public properties

	//region Public methods
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(Audio496317.this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used. Access is checked directly, and the flow
		// resumes with the saved values or clears them on refusal.
		if (requestCode == WRITE_SETTINGS_REQUEST_ID) {
			if (canWriteSettings()) {
				// WRITE_SETTINGS permission request was accepted.
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSet(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady (int rgbColor, int titleColor) {
        // A swatch value of -1 is ignored, and the previous toolbar colour is kept.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496317_activity_title);
    }
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }
    //endregion Public methods

	/**
	 * Brings the cache states of the playlist items in line with the files on disk and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads its playlist, services and
		 * views without a null check.
		 */
		Audio496317 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled before each item, so onStop's cancel(true) ends
					// the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// Example: the flag says downloaded but the file is gone, or
									// storage is not ready, so the flag is cleared. In the
									// opposite case the state is DOWNLOADED but the flag is false,
									// and the flag is set or the state reset to NONE.
									if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// When the service is neither playing nor paused, the current
									// item keeps whatever state the checks above left it in.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the file checks run, and playback states stay
					// as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. The list is redrawn only if the pass changed something and
			// was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
