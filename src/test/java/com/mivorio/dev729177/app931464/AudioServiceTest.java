/*
 * Drives AudioService and SoundboardService through Robolectric's MediaPlayer shadow. bind builds
 * a service, takes its instance from the binder and gives it a playlist built from resource
 * arrays. send runs onStartCommand with an action and an optional track index, then idles the main
 * looper so prepare, completion and broadcast callbacks run. Playback time advances only when
 * playFor moves the main looper's clock, so positions and track ends land on exact values, e.g.
 * playFor(3000) leaves position 3000. Created players are kept in players, and local broadcasts in
 * broadcasts, which sent reads back as extras in arrival order.
 */
package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService (and SoundboardService, which the soundboards bind) driven as the screens drive
 * it: bound, handed a playlist, then sent play/pause/stop/previous/next intents; followed through
 * its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev729177.app931464.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the create listener set in setUp. pauseResumeSeekAndStop checks it still holds one
     * player after resuming, and liveStreamPlaysFromItsAddress reads the first player's data
     * source.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the main looper, so broadcasts land in the list only when
        // idle or playFor runs it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // A soundboard screen: binds SoundboardService and hands it its list (Low, Middle, High).
        bind(SoundboardService.class, P + "soundboard.action.START", R.array.Audio496315_track_files,
                R.array.Audio496315_track_titles, R.array.Audio496315_track_descriptions,
                R.array.Audio496315_track_types, 1);
    }

    /**
     * Used by setUp for the soundboard list with player type 1, and again by the live-stream test
     * with type 3, which replaces controller, service and playlist.
     */
    private void bind(Class<? extends AudioService> serviceClass, String startAction, int files, int titles,
                      int descriptions, int types, int playerType) {
        Intent start = new Intent(startAction, null, app, serviceClass);
        start.putExtra(P + "extra.PLAYER_TYPE", playerType);
        // The start intent is both the service's creation intent and the one passed to onBind, so
        // both carry PLAYER_TYPE.
        controller = Robolectric.buildService(serviceClass, start).create();
        IBinder binder = controller.get().onBind(start);
        // The tests use the instance that the binder's serviceRef holds.
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "test/" + serviceClass.getSimpleName();
        playlist = builder.fromResources(app, files, titles, descriptions, types).build();
        service.setPlaylist(playlist);
        service.playerType = playerType;
        service.setPlayWhenReady(false);
    }

    /** Sends an intent to the service the way the screens do (startService with its class). */
    private void send(String action, int trackIndex) {
        // An explicit intent with the service's own class. Integer.MIN_VALUE means no index extra
        // is added, so pause, stop, next and previous carry none, while -1 for the live stream is
        // still sent.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != Integer.MIN_VALUE) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Every send uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                // With a null extra each matching broadcast adds "", so the list size counts the
                // broadcasts. Otherwise String.valueOf turns an int extra such as PLAYER_TYPE 1
                // into "1", and a missing extra into "null".
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsTrackOfThePlaylist() {
        play(1);
        // Starting track 1 sends exactly two states, Preparing then Playing, both with player type
        // 1, and one now-playing text: the title of index 1.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("1", "1"), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("Middle"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertTrue(service.isPlaying());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Middle", service.getNowPlayingText());
        assertTrue(service.hasCurrentTrack());
        assertFalse(service.isStreaming());
        // The duration is the length the host gives every track.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());

        // 3000 ms of looper time moves the position to exactly 3000, and a POSITION_CHANGED
        // broadcast reports it.
        playFor(3000);
        assertEquals(3000, service.getCurrentPosition());
        assertTrue(sent("POSITION_CHANGED", "SEEK_POSITION").contains("3000"));
    }

    @Test
    public void liveStreamPlaysFromItsAddress() {
        bind(AudioService.class, P + "audio.action.START", R.array.Radio254424_track_files,
                R.array.Radio254424_track_titles, R.array.Radio254424_track_descriptions,
                R.array.Radio254424_track_types, 3);
        // The radio list with player type 3. Index -1 is sent as an extra, and the player's data
        // source is the stream address from the array.
        play(-1);
        assertTrue(service.isPlaying());
        assertEquals("Radio One", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://radio1.example.com:8000/"),
                shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        play(0);
        playFor(5000);
        // Paused after 5000 ms. The next 5000 ms of looper time leave the position where it was.
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        playFor(5000);
        assertEquals(5000, service.getCurrentPosition());

        // The play button sends the current index: the paused track goes on where it was.
        play(playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Resuming keeps the one player instead of creating another, so the position goes on from
        // 5000 to 6000.
        assertEquals(1, players.size());
        playFor(1000);
        assertEquals(6000, service.getCurrentPosition());

        // The looper is idled so the seek completes before the position is read.
        service.seekTo(30000);
        idle();
        assertEquals(30000, service.getCurrentPosition());

        // Stop resets the position to 0, clears the current item and shows "No track". The state
        // history has exactly five entries, and the last POSITION_CHANGED is "0".
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertEquals(0, service.getCurrentPosition());
        assertFalse(service.hasCurrentTrack());
        assertNull(service.getCurrentItem());
        assertEquals("No track", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                sent("STATE_CHANGED", "STATE"));
        List<String> positions = sent("POSITION_CHANGED", "SEEK_POSITION");
        assertEquals("0", positions.get(positions.size() - 1));
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        // Next moves from index 0 to 1, and previous moves back to 0. Playback keeps going through
        // both.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Middle", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Low", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // OFF: on to the next track, and playback stops after the last one.
        play(1);
        // Each playFor(Host.TRACK_MILLIS) runs exactly one track to its end: from index 1 to 2,
        // then past the last index to Stopped.
        playFor(Host.TRACK_MILLIS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());

        // ONE_TRACK: the same track again, from the start.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end of track 1 starts it again at position 0 and keeps index 1.
        play(1);
        playFor(Host.TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        // ALL_TRACKS: after the last one comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the playlist's repeatMode field.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        play(2);
        playFor(Host.TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsShuffleOrder() {
        // Sets the shuffle order directly: 2, then 0, then 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Starting at 2, successive track ends go to 0, then 1, then stop. The order comes from
        // shuffleOrder, not the index order, and playback ends after 1, the last entry of the
        // shuffle order.
        play(2);
        playFor(Host.TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        playFor(Host.TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        playFor(Host.TRACK_MILLIS);
        assertTrue(service.isStopped());
    }

    @Test
    public void failuresAreReportedAndStop() {
        // A track that cannot be opened.
        playlist.audioFolder = "missing";
        play(0);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        List<String> errors = sent("ERROR", "ERROR_MESSAGE");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("Low") && errors.get(0).contains("missing/tone_a.ogg"));

        // A player error while playing.
        playlist.audioFolder = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        play(0);
        assertTrue(service.isPlaying());
        // After 3000 ms the scheduled error has fired, so playback stops and a second error
        // message is sent.
        playFor(3000);
        assertTrue(service.isStopped());
        assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
    }

    @Test
    public void deferredPlayLoadsItsPlaylistFirst() throws Exception {
        // What the soundboard's "download then play" hands the cache: a PLAY for AudioService
        // that names the playlist and how to load it.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio496315_playlist.json");
        // The deferred PLAY names the track (2), the player type, the playlist id, the manager's
        // action prefix, a title to show at once, and a pending load intent for the saved playlist
        // file.
        Intent playIntent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        playIntent.putExtra(P + "extra.TRACK_INDEX", 2);
        playIntent.putExtra(P + "extra.PLAYER_TYPE", 1);
        playIntent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio496315_PlaylistManager.getActionPrefix());
        playIntent.putExtra(P + "extra.TITLE", "High");
        Intent loadIntent = Audio496315_PlaylistManager.createLoadIntent(app, "Audio496315_playlist.json");
        playIntent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));

        // A service that was never bound and has no playlist, so the PLAY can only go ahead once
        // the playlist has been loaded.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        controller.withIntent(playIntent).startCommand(0, 1);
        idle();
        // Right after delivery there is still no playlist, but the TITLE extra is already shown as
        // the now-playing text.
        assertNull(service.getPlaylist());
        assertEquals(Arrays.asList("High"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // The service sent the load intent as a service start; the test delivers it to the
        // playlist manager by hand.
        Intent sentLoad = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), sentLoad.getAction());
        Robolectric.buildService(Audio496315_PlaylistManager.class, sentLoad).create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms sleeps with idles in between, so loading done off the main
        // looper can finish and its results run on the looper.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(service.isPlaying());
        // The loaded playlist has the saved playlist's id, and playback is at index 2, as
        // TRACK_INDEX asked.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("High", service.getNowPlayingText());
    }
}
