package com.mivorio.dev729177.app931464;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * AudioService plays one Playlist at a time with a MediaPlayer: asset tracks from the playlist's
 * audio folder, URL and live-stream tracks by their URI. Screens bind it to share their playlist
 * with it, drive it with play/pause/stop/previous/next intents and follow it through local
 * broadcasts. At the end of a track it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playback states; the names are sent in STATE_CHANGED and read back with valueOf.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev729177.app931464.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Interval of the POSITION_CHANGED broadcasts while playing, in ms. */
    private static final int POSITION_INTERVAL = 1000;

    /** The service waiting for a playlist to finish a deferred PLAY. */
    private static AudioService pendingService;

    /**
     * The kind of screen that drives the service (0 audio, 1 soundboard, 3 radio); echoed in
     * STATE_CHANGED.
     */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;

    /** A PLAY that waits for its playlist to be loaded from file. */
    private Intent pendingPlay;

    private LocalBroadcastManager broadcastManager;
    /**
     * The handler is on the main looper, so the position updates and the deferred PLAY run on the
     * same thread as the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The runnable re-posts itself only while Playing. setState removes it before posting it
     * again, so only one chain runs at a time.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Called by the playlist managers after a fresh load, on their worker thread. A deferred PLAY
     * that waits for this playlist is completed on the main thread.
     * @param playlist The loaded playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The call comes from a worker thread, and the service state is used only on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = pendingService;
                // A load of another list is ignored, and so is a load that arrives after the
                // waiting PLAY was replaced or done (pendingPlay is null then).
                if (service != null && playlist != null && service.pendingPlay != null
                        && playlist.id != null
                        && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    Intent intent = service.pendingPlay;
                    // The playlist must be set first, because play() returns early without one.
                    service.setPlaylist(playlist);
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Called by the playlist managers after an expansion, on their worker thread, with the
     * expanded playlist. Nothing depends on it here.
     * @param playlist The expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the service is not restarted with a null intent.
        final String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id plays from the current playlist, and does nothing when
            // there is none.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
                play(intent);
            } else {
                // A deferred PLAY for a list the service does not have: the list is loaded from
                // its file and played when its manager reports it through onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // A PLAY for another list without a load intent is dropped and nothing is sent.
                if (loadIntent != null) {
                    pendingPlay = intent;
                    pendingService = this;
                    String title = intent.getStringExtra(EXTRA_TITLE);
                    // The title is shown while the list is still loading.
                    if (title != null) broadcastNowPlayingText(title);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                        broadcastError(e.toString());
                    }
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The track at the current index is restarted even when previous() left the index
                // unchanged.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next() returns false, the track that is playing goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // After the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the field keeps a load that finishes later from reaching a destroyed service.
        if (pendingService == this) pendingService = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * @return The playlist being played, or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the playlist itself, not a copy, so that the screen and the service share one
     * object. A playing track goes on playing.
     * @param playlist The playlist.
     */
    public void setPlaylist(Playlist playlist) {
        // Since the object is shared, changes the screen makes to the playlist are seen here at
        // once.
        this.playlist = playlist;
    }

    /**
     * The screens pass false after handing over a playlist, so that binding produces no sound on
     * its own; the service starts a track only on a PLAY intent, so there is nothing to change.
     * @param playWhenReady False in every caller.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return True while the current track comes from the network rather than from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return True when a track is prepared, so its title, position and duration are known.
     */
    public boolean hasCurrentTrack() {
        return prepared;
    }

    /**
     * @return The item being played, or null.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The title of the item being played, or the "no track" text.
     */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * @return The position in ms: 0 when stopped, -1 while it is not known yet.
     */
    public int getCurrentPosition() {
        // The player is never null while prepared is true, because releasePlayer() clears both
        // together.
        if (prepared) return player.getCurrentPosition();
        return state == PlaybackState.Stopped ? 0 : -1;
    }

    /**
     * @return The duration of the current track in ms, or -1 when it is not known.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @param ms The position to seek to, in ms.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Executes a PLAY intent: resumes the track at TRACK_INDEX when it is the paused one, goes on
     * when it is already playing, otherwise starts it. An index of -1 means the playlist's current
     * track, or the first one.
     */
    private void play(Intent intent) {
        // Any PLAY replaces a waiting deferred PLAY.
        if (pendingService == this) pendingService = null;
        pendingPlay = null;
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // For example, with current index 3 in a list of 5 this plays track 3. With no valid
        // current index it plays track 0.
        if (index == -1) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // The same item counts as already current: Playing and Preparing go on unchanged, and only
        // Paused is resumed.
        if (item != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Not prepared yet: onPrepared() will start playback once it sees Preparing.
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Starts the track at the index from the beginning: Preparing, then Playing once the player
     * is prepared. A track that cannot be opened ends in an ERROR broadcast and Stopped.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // For an invalid index nothing changes, and the current track goes on.
        if (item == null) return;
        // Only one MediaPlayer exists at a time. Until onPrepared, the position reads -1.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Receivers get TRACK_CHANGED before the Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(getNowPlayingText());

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // For example, folder "audio" and uri "a.mp3" give the asset "audio/a.mp3".
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it can be closed
                // once that call returns.
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // onPrepared, onCompletion and onError follow later on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A track that cannot be opened stops the service and is not skipped.
            fail(e.toString());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track is not started when it becomes prepared.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // currentItem is cleared, so the next PLAY of the same item starts from the beginning.
        currentItem = null;
        // The broadcasts are sent only when the state really changes.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
            broadcastNowPlayingText("");
        }
        // A service that is still bound lives on until its clients unbind.
        stopSelf();
    }

    private void fail(String reason) {
        // The title is read before stop() clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.audio_service_unable_to_play, title, reason));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set even while Paused, so a later PLAY can start at once.
        prepared = true;
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At the end of a track the playlist moves on as its repeat and shuffle modes say (the same
     * track for repeat one, the next in play order, the first after the last for repeat all);
     * after the last track with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC applies the repeat modes. At the end of the list with repeat off, it returns
        // false.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true keeps MediaPlayer from also calling onCompletion, which would move on to
        // another track.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the shared playlist, so screens can read it from there.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // The runnable is removed before it is posted again, so two chains never run. Posting at
        // once sends the first position right away.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) handler.post(positionUpdater);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
