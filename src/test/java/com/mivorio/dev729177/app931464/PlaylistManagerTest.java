/*
 * Runs each screen's playlist manager the way the screens do and checks what it reports back. A
 * test registers a receiver with listen(screen), and each start(..) builds a fresh manager
 * instance with one intent. start(..) then idles the main looper until the expected number of
 * local broadcasts has arrived. The results are read from the broadcast action names and their
 * STATUS extras, and from the manager's static current playlist and stored status. HTTP downloads
 * go through Host's local proxy, which setUp points the JVM at before each test. tearDown destroys
 * every controller that start(..) built.
 */
package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers run as the screens run them: an intent started on the IntentService
 * (its worker thread does the job), the answer read from local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID. Unlike
     * action names, the prefix has no screen part, so it is the same for every manager.
     */
    private static final String EXTRA = "com.mivorio.dev729177.app931464.PlaylistManager.extra.";
    private static final long ONE_DAY = 86400000L;

    /**
     * Filled by the receiver only when the main looper is idled, which is what await(..) does. Its
     * size is the broadcast count that the waits go by.
     */
    private Application app;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built by start(..), kept so that tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Also resets http.proxyPort to the local server, which cancelStopsARunningExpansion
        // redirects to its own socket.
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    /**
     * For example, prefix("Radio254424") gives
     * "com.mivorio.dev729177.app931464.Radio254424.PlaylistManager.". Actions append "action." +
     * NAME and broadcasts append "broadcast." + NAME.
     */
    private static String prefix(String screen) {
        return "com.mivorio.dev729177.app931464." + screen + ".PlaylistManager.";
    }

    /** Registers for the manager's broadcasts as the screens do. */
    private void listen(String screen) {
        // Only this screen's five broadcast actions are listed, so a receiver registered for one
        // screen never sees another screen's broadcasts.
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added here for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts to the main looper, so onReceive runs while
        // await(..) idles it, never on the manager's worker thread.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts so far, as "NAME" or "NAME STATUS". */
    private List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot. For example, "...broadcast.PLAYLIST_NOT_LOADED"
            // with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            reports.add(status == null ? name : name + " " + status);
        }
        return reports;
    }

    /**
     * Waits until `broadcasts` have been received in total, not counting from now. On the 30 s
     * timeout it returns quietly, so the following assertion on reports() is what fails.
     */
    private void await(int broadcasts) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (received.size() < broadcasts && System.currentTimeMillis() < end) {
            // The manager posts its broadcasts from its worker thread; idling the main looper is
            // what delivers them into received.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** startService: a new manager instance handles the intent; waits for its broadcasts. */
    private <T extends Service> ServiceController<T> start(Class<T> manager, Intent intent, int broadcasts)
            throws InterruptedException {
        // Each call builds and creates a new service instance and gives it the intent with start
        // id 1. Later intents for the same instance go through controller.withIntent(..).
        ServiceController<T> controller = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        services.add(controller);
        // The target is the current count plus `broadcasts`, so earlier broadcasts are not
        // counted. With 0 the call returns at once, leaving the job running.
        await(received.size() + broadcasts);
        return controller;
    }

    private Intent intent(String screen, Class<?> manager, String action, String filename) {
        // The intent is explicit, naming the manager class, and the screen is encoded in the
        // action. For example, "LOAD" for Audio496286 becomes prefix("Audio496286") +
        // "action.LOAD".
        Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager);
        // The filename may be null, as for CANCEL, or empty, as in the nameless-file case.
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent load(String screen, Class<?> manager, String filename, long maxAge) {
        // As the load tests use it, a saved file older than MAX_AGE_MILLISECS is reported STALE
        // instead of loaded.
        return intent(screen, manager, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screens send it: the four track arrays of `arrays`, save afterwards. */
    private Intent expand(String screen, Class<?> manager, String arrays) {
        // Expanding always names the file screen + "_playlist.json". With SAVE_AFTER_EXPANDING it
        // is saved there, which is the file the load steps read afterwards.
        Intent intent = intent(screen, manager, "EXPAND", screen + "_playlist.json");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "_track_files"}, {"TITLES_RES_ID", "_track_titles"},
                {"DESCRIPTIONS_RES_ID", "_track_descriptions"}, {"TRACK_TYPES_RES_ID", "_track_types"}}) {
            // Arrays are found by name. For example, arrays "Audio496315" gives
            // "Audio496315_track_files", "Audio496315_track_titles" and so on; a name that does
            // not exist gives id 0.
            intent.putExtra(EXTRA + extra[0], array(arrays + extra[1]));
        }
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            tracks.add(item.uri + " " + item.title);
        }
        return tracks;
    }

    private static Playlist template(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title " + id);
        builder.description = "About " + id;
        builder.imageUrl = "http://images.example.com/" + id + ".png";
        builder.author = "Author " + id;
        builder.link = "http://www.example.com/" + id;
        return builder.build();
    }

    private static List<String> header(Playlist p) {
        return asList(p.id, p.title, p.description, p.imageUrl, p.author, p.link);
    }

    @Test
    public void expandReplacesPlaylistEntriesWithTheirTracksAndSaves() throws Exception {
        listen("Audio496286");
        // The current playlist carries only its id; the tracks come from the expanded arrays, and
        // the id must survive expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio496286/playlist_7";
        Audio496286_PlaylistManager.setCurrentPlaylist(builder.build());

        // Two broadcasts are awaited: the expansion's and the save's. The playlist entries in
        // these arrays are downloaded through Host's proxy from the files under
        // src/test/resources/web.
        start(Audio496286_PlaylistManager.class, expand("Audio496286", Audio496286_PlaylistManager.class, "Audio496286"), 2);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), reports());
        assertEquals(PlaylistStatus.SAVED, Audio496286_PlaylistManager.readStatus(app));
        Playlist p = Audio496286_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio496286/playlist_7", p.id);
        // The asset and the file stay; the M3U gives two files (one relative), the PLS a station.
        assertEquals(asList("tone_a.ogg", "http://audio.example.com/tracks/first_light.mp3",
                "http://audio.example.com/tracks/morning_walk.mp3",
                "http://playlists.example.com/audio496286/evening_walk.mp3", "http://radio1.example.com:8000/"), uris(p));
        assertEquals(asList("Morning Walk", "Evening Walk", "Radio One"),
                asList(p.getItem(2).title, p.getItem(3).title, p.getItem(4).title));
        assertTrue(p.getItem(3).isDownloadable());
        assertTrue(p.getItem(4).type.isLiveStream());
    }

    @Test
    public void saveThenLoadReadsTheSameTracks() throws Exception {
        listen("Audio496286");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio496286/playlist_7";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.fromResources(app, R.array.Audio496315_track_files, R.array.Audio496315_track_titles,
                R.array.Audio496315_track_descriptions, R.array.Audio496315_track_types).build();
        Audio496286_PlaylistManager.setCurrentPlaylist(saved);
        start(Audio496286_PlaylistManager.class,
                intent("Audio496286", Audio496286_PlaylistManager.class, "SAVE", "Audio496286_playlist.json"), 1);
        assertEquals(PlaylistStatus.SAVED, Audio496286_PlaylistManager.readStatus(app));

        // The current playlist is cleared so that the tracks checked afterwards can only come from
        // the saved file; assertNotSame confirms that a new object was built.
        Audio496286_PlaylistManager.setCurrentPlaylist(null);
        start(Audio496286_PlaylistManager.class,
                load("Audio496286", Audio496286_PlaylistManager.class, "Audio496286_playlist.json", ONE_DAY), 1);

        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), reports());
        assertEquals("Audio496286/playlist_7", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was saved moments ago, well within the one-day maximum age, so the status after
        // loading is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio496286_PlaylistManager.readStatus(app));
        Playlist loaded = Audio496286_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertEquals(tracks(saved), tracks(loaded));
        assertEquals("Middle", loaded.getItem(1).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadReportsMissingStaleBrokenAndNamelessFiles() throws Exception {
        listen("Audio496286");
        Class<Audio496286_PlaylistManager> pm = Audio496286_PlaylistManager.class;
        String file = "Audio496286_playlist.json";
        // Nothing has been saved yet in this test, so the first load reports NOT_FOUND. Each start
        // waits for exactly one broadcast, so the six reports line up with the six starts in
        // order.
        start(pm, load("Audio496286", pm, file, ONE_DAY), 1);

        Audio496286_PlaylistManager.setCurrentPlaylist(template("Audio496286/playlist_7"));
        start(pm, intent("Audio496286", pm, "SAVE", file), 1);
        // The pause makes the saved file older than the 1 ms maximum age used by the next load,
        // which therefore reports STALE.
        Thread.sleep(10);
        start(pm, load("Audio496286", pm, file, 1), 1);
        // The load intent that AudioService gets accepts a file of any age.
        start(pm, Audio496286_PlaylistManager.createLoadIntent(app, file), 1);

        // The file is overwritten with text that is not a playlist, so the next load fails with
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(pm, load("Audio496286", pm, file, ONE_DAY), 1);
        // An empty filename gives a plain ERROR broadcast, not PLAYLIST_NOT_LOADED, though its
        // status is also ERROR_LOADING.
        start(pm, load("Audio496286", pm, "", ONE_DAY), 1);

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), reports());
        // Once every job has reported, no load or expansion is still marked as running.
        assertFalse(Audio496286_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() throws Exception {
        listen("Audio496286");
        Class<Audio496286_PlaylistManager> pm = Audio496286_PlaylistManager.class;
        // With no current playlist, both EXPAND and SAVE end in a plain ERROR broadcast carrying
        // their own status.
        Audio496286_PlaylistManager.setCurrentPlaylist(null);
        start(pm, expand("Audio496286", pm, "Audio496286"), 1);
        start(pm, intent("Audio496286", pm, "SAVE", "Audio496286_playlist.json"), 1);
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), reports());
    }

    @Test
    public void cancelEndsTheLoadQueuedBehindIt() throws Exception {
        listen("Audio496286");
        Class<Audio496286_PlaylistManager> pm = Audio496286_PlaylistManager.class;
        Audio496286_PlaylistManager.setCurrentPlaylist(template("Audio496286/playlist_7"));
        // Zero broadcasts are awaited, so start(..) returns at once and the CANCEL intent has no
        // report of its own.
        ServiceController<Audio496286_PlaylistManager> manager = start(pm, intent("Audio496286", pm, "CANCEL", null), 0);
        // The load goes to the same instance with start id 2, queued after the CANCEL. The
        // expected result is a single CANCELLED_LOADING error, which is also left as the stored
        // status.
        manager.withIntent(load("Audio496286", pm, "Audio496286_playlist.json", ONE_DAY)).startCommand(0, 2);
        // received was empty, so the absolute target of 1 waits for that single cancellation
        // report.
        await(1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), reports());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio496286_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        listen("Audio496286");
        Class<Audio496286_PlaylistManager> pm = Audio496286_PlaylistManager.class;
        Audio496286_PlaylistManager.setCurrentPlaylist(template("Audio496286/playlist_7"));
        // A proxy that takes the connection and never answers: the download hangs until cancelled.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Redirects the JVM's HTTP proxy to the stalling socket, so the expansion's first
            // download connects here and never gets a response.
            System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
            // If the expansion never connects, accept throws after 30 s and the test fails instead
            // of hanging.
            stall.setSoTimeout(30000);
            ServiceController<Audio496286_PlaylistManager> manager = start(pm, expand("Audio496286", pm, "Audio496286"), 0);
            // accept returns once the download has connected, so the state checks and the CANCEL
            // below run while the expansion is blocked inside that download.
            try (Socket download = stall.accept()) {
                assertTrue(Audio496286_PlaylistManager.isExpanding(app));
                assertTrue(Audio496286_PlaylistManager.isLoadingOrExpanding(app));
                assertTrue(Audio496286_PlaylistManager.isSavingOrExpanding(app));
                // The CANCEL goes to the same running instance with start id 2, while its worker
                // is still waiting on the download.
                manager.withIntent(intent("Audio496286", pm, "CANCEL", null)).startCommand(0, 2);
                await(1);
            }
        } finally {
            // System properties outlast this test, so the proxy is pointed back at Host's server
            // even when an assertion above fails.
            Host.setUp();
        }
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), reports());
        assertFalse(Audio496286_PlaylistManager.isExpanding(app));
    }

    /** A manager with its own names for the slot and the status. */
    private static final class Manager {
        final String screen;
        final Class<? extends Service> type;
        final String arrays;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends Service> type, String arrays, Consumer<Playlist> set,
                Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.arrays = arrays;
            this.set = set;
            this.get = get;
            this.status = status;
        }
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoadsWithTheHeader() throws Exception {
        // Audio496310 and Audio496312 have no screen and no arrays: they get a soundboard's.
        List<Manager> managers = asList(
                new Manager("Audio496310", Audio496310_PlaylistManager.class, "Audio496315",
                        Audio496310_PlaylistManager::setCurrentPlaylist, Audio496310_PlaylistManager::getCurrentPlaylist,
                        Audio496310_PlaylistManager::readStatus),
                new Manager("Audio496312", Audio496312_PlaylistManager.class, "Audio496327",
                        Audio496312_PlaylistManager::setCurrentPlaylist, Audio496312_PlaylistManager::getCurrentPlaylist,
                        Audio496312_PlaylistManager::readStatus),
                new Manager("Audio496315", Audio496315_PlaylistManager.class, "Audio496315",
                        Audio496315_PlaylistManager::setCurrentPlaylist, Audio496315_PlaylistManager::getCurrentPlaylist,
                        Audio496315_PlaylistManager::readStatus),
                new Manager("Audio496317", Audio496317_PlaylistManager.class, "Audio496317",
                        Audio496317_PlaylistManager::setCurrentPlaylist, Audio496317_PlaylistManager::getCurrentPlaylist,
                        Audio496317_PlaylistManager::readStatus),
                new Manager("Audio496327", Audio496327_PlaylistManager.class, "Audio496327",
                        Audio496327_PlaylistManager::setCurrentPlaylist, Audio496327_PlaylistManager::getCurrentPlaylist,
                        Audio496327_PlaylistManager::readStatus),
                new Manager("Radio254424", Radio254424_PlaylistManager.class, "Radio254424",
                        Radio254424_PlaylistManager::setCurrentPlaylist, Radio254424_PlaylistManager::getCurrentPlaylist,
                        Radio254424_PlaylistManager::readStatus),
                new Manager("Radio254425", Radio254425_PlaylistManager.class, "Radio254425",
                        Radio254425_PlaylistManager::setCurrentPlaylist, Radio254425_PlaylistManager::getCurrentPlaylist,
                        Radio254425_PlaylistManager::readStatus));
        for (Manager m : managers) {
            // received is cleared each pass, but earlier receivers stay registered. Their filters
            // list only their own screen's actions, so they add nothing to this pass.
            received.clear();
            listen(m.screen);
            Playlist template = template(m.screen + "/list");
            m.set.accept(template);
            // Two broadcasts are awaited, the expansion's and the save's; the save writes screen +
            // "_playlist.json", which the load below reads.
            start(m.type, expand(m.screen, m.type, m.arrays), 2);
            Playlist expanded = m.get.get();
            // The current playlist is cleared so that the loaded playlist can only come from the
            // saved file.
            m.set.accept(null);
            start(m.type, load(m.screen, m.type, m.screen + "_playlist.json", ONE_DAY), 1);

            assertEquals(m.screen, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), reports());
            assertEquals(m.screen, PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.get.get();
            assertEquals(m.screen, header(template), header(loaded));
            assertEquals(m.screen, tracks(expanded), tracks(loaded));
            // The loaded list must have exactly one track per entry of the files array, so for
            // these arrays expanding does not change the track count.
            assertEquals(m.screen, app.getResources().getStringArray(array(m.arrays + "_track_files")).length,
                    loaded.size());
        }
    }
}
