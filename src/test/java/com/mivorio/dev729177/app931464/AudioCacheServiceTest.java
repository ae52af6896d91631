/*
 * Runs AudioCacheService's jobs through start intents and through the service object its binder
 * hands out, with the test doing Android's part: each intent the app starts is queued by
 * Robolectric's shadow application, and deliverNext takes it off the queue and runs onStartCommand
 * on a service built once per class name. One receiver gathers the local broadcasts into received.
 * await repeatedly delivers queued starts, idles the main looper and polls a condition, so work
 * finished on the service's own threads becomes visible. setUp builds and binds the cache service
 * and registers the receiver before each test. The rule tests exercise AudioCacheMap and the
 * static registry directly.
 */
package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service's jobs, run through its start intents and its binder, with Android's
 * part (starting the services it asks for) done here; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every name ends in a dot or is built by appending to one, so an action is ACTION +
     * "DOWNLOAD" and an extra is EXTRA + "FROM_URI".
     */
    private static final String PACKAGE = "com.mivorio.dev729177.app931464.";
    private static final String ACTION = PACKAGE + "AudioCache.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    private static final String LOADER = PACKAGE + "AudioCacheLoader.broadcast.";
    private static final String PLAY = PACKAGE + "audio.action.PLAY";

    /**
     * TRACK's bytes are compared with Host.WEB's "audio.example.com/tracks/tone.wav". The tests
     * expect MISSING to end in ERROR.
     */
    private static final String TRACK = "http://audio.example.com/tracks/tone.wav";
    private static final String MISSING = "http://audio.example.com/tracks/missing.wav";

    private Application app;
    private AudioCacheService cache;
    /**
     * Keyed by class name, so a second start for a service already seen reaches the same
     * controller and instance. setUp seeds the map with the bound AudioCacheService, so delivered
     * starts reach the object the tests query as cache.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Holds every matching local broadcast in arrival order for the whole test. received(action)
     * returns the first match, so a repeated action is read from its earliest broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented on every delivery, so no two onStartCommand calls share a start id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only. The service does no job until an intent is delivered to it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // as a screen's ServiceConnection gets it
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        cache = binder.serviceRef.get();

        // The filter lists every action a test waits on. An action missing here never reaches
        // received, and its await times out after ten seconds.
        IntentFilter filter = new IntentFilter();
        for (String suffix : Arrays.asList("LOADED", "SAVED", "ERROR", "STATUS_CHANGE", "CANCELLED",
                "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADED")) {
            filter.addAction(BROADCAST + suffix);
        }
        filter.addAction(LOADER + "LOADED");
        filter.addAction(LOADER + "FILE_NOT_FOUND");
        filter.addAction(PACKAGE + "FileDownloader.broadcast.ERROR");
        // An intent filter matches only if every category the intent carries is listed, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so received
        // grows only when the looper is idled, which await does on every pass.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the tests that already called Host.release themselves.
        Host.release();
    }

    /**
     * Android's part: starts the next service the app asked for and returns its intent, or null.
     * An intent for no service here (the autoplay intent) stays queued for the test to read.
     */
    private Intent deliverNext() {
        // Peeking first leaves an intent with no component in the queue for the test to read.
        // Returning null there also ends the loops in start and deliverAll, so any start queued
        // behind it stays undelivered.
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent == null || intent.getComponent() == null) return null;
        shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        // A service class not seen before is built from the component's class name and kept. A
        // name that doesn't load fails the test with an AssertionError.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        // Runs onStartCommand synchronously with this intent as the delivered one.
        controller.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    /** Starts the intent as a caller does and lets Android deliver it (and those asked for before). */
    private void start(Intent intent) {
        app.startService(intent);
        Intent delivered;
        // Delivers queued starts in order until one is filterEquals to the caller's intent.
        // filterEquals ignores extras, so an earlier queued start with the same action and
        // component ends the loop early. If the intent never shows up, the loop stops at the first
        // null.
        do {
            delivered = deliverNext();
        } while (delivered != null && !intent.filterEquals(delivered));
    }

    private void deliverAll() {
        while (deliverNext() != null) {
            // deliver every start
        }
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(app, AudioCacheService.class).setAction(ACTION + action).putExtra(EXTRA + extra, value);
    }

    /** Runs the services, their threads and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time, since the service's threads run on real time
        // between polls.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivering first lets starts the service asks for from its threads reach their
            // service. Idling the main looper afterwards runs pending broadcasts, so the condition
            // sees their results.
            deliverAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Intent received(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private void awaitBroadcast(String action) {
        await(() -> received(action) != null);
    }

    /**
     * The STATUS_CHANGE values for one URL in arrival order, e.g. QUEUED, DOWNLOADING, DOWNLOADED
     * for a finished download.
     */
    private List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())
                    && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // False after a job ends means the service has cancelled the notification with this id.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private void download(String url) {
        start(cacheIntent("DOWNLOAD", "FROM_URI", url));
    }

    private AudioCacheMap readIndex(String filename) throws IOException {
        // The first argument is the entry limit, as fullMapDropsOldestEntryAndDeletesItsFile shows
        // with 1. The second is the delete listener, unused here.
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    /** Writes an index file that holds one entry in the given state. */
    private void writeIndex(String filename, String url, CacheItem.CacheState state) throws IOException {
        // Writes the same format that readIndex and LOAD_CACHE read, so a test can seed an index
        // without running the service.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(url, state);
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    // ---- jobs

    @Test
    public void downloadFetchesFileThroughItsStatesAndAutoplays() throws IOException {
        // Before any job the URL has no entry: state NONE, and an empty path.
        assertFalse(cache.isCached(TRACK));
        assertSame(CacheItem.CacheState.NONE, cache.getCacheItem(TRACK).state);
        assertEquals("", cache.getPath(TRACK));

        // The PLAY intent names only a package. Its start therefore has no component, deliverNext
        // leaves it queued, and the check after the download reads it.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(PLAY).setPackage(app.getPackageName()), 0);
        start(cacheIntent("DOWNLOAD", "FROM_URI", TRACK)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // QUEUED and the notification are already set when start returns, before the download
        // thread reports anything.
        assertSame(CacheItem.CacheState.QUEUED, cache.getCacheItem(TRACK).state);
        assertTrue(notificationShown());

        awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertNotNull(received(BROADCAST + "DOWNLOADING"));
        // The full status history for TRACK: exactly these three, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK));
        assertFalse(notificationShown());
        assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());

        // the binder's queries
        CacheItem item = cache.getCacheItem(TRACK);
        assertTrue(cache.isCached(TRACK));
        assertTrue(cache.isDownloaded(TRACK));
        assertTrue(item.downloaded);
        assertSame(CacheItem.CacheState.DOWNLOADED, item.state);
        String path = cache.getPath(TRACK);
        assertEquals(path, cache.getCacheFilePath(item.fileName));
        assertEquals(path, received(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cache.getDownloadDirectory(), new File(path).getParent());
        // The saved file must equal, byte for byte, the source the host serves for TRACK.
        assertArrayEquals(Files.readAllBytes(Host.WEB.resolve("audio.example.com/tracks/tone.wav")),
                Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadOfCachedUrlSaysAlreadyInCache() {
        download(TRACK);
        awaitBroadcast(BROADCAST + "DOWNLOADED");

        // The binder call returns true for a URL that is already cached. No service start is
        // queued, and the state becomes READY instead of DOWNLOADED.
        assertTrue(cache.download(TRACK));
        awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE");
        assertNull(shadowOf(app).getNextStartedService());
        assertSame(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
        // no download runs, so no "Downloading" notification stays behind
        assertFalse(notificationShown());
    }

    @Test
    public void failedDownloadEndsInError() {
        // MISSING fails: the state ends in ERROR, no file is left at its path, and the
        // notification is removed.
        download(MISSING);
        awaitBroadcast(BROADCAST + "ERROR");
        assertSame(CacheItem.CacheState.ERROR, cache.getCacheItem(MISSING).state);
        assertFalse(cache.isDownloaded(MISSING));
        assertFalse(new File(cache.getPath(MISSING)).exists());
        assertFalse(notificationShown());
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() {
        // Only the URL's path gives the file name (createPath drops the query), so this file is
        // still tone.wav.
        String url = TRACK + "?hold";
        download(url);
        File file = new File(cache.getPath(url));
        // Waiting for the first bytes on disk makes sure the cancel reaches a transfer that has
        // already started.
        await(() -> file.length() > 0);

        // The cancel start is delivered before Host.release, so it reaches the download while it
        // is still running.
        cache.cancelDownload(url);
        deliverAll();
        Host.release();
        await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // CANCELLED comes straight after DOWNLOADING with no DOWNLOADED, and the partial file is
        // removed.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertFalse(file.exists());
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        download(TRACK);
        awaitBroadcast(BROADCAST + "DOWNLOADED");
        File file = new File(cache.getPath(TRACK));
        assertTrue(file.exists());

        // DELETE removes the file but keeps the entry, now READY rather than NONE.
        start(cacheIntent("DELETE", "FROM_URI", TRACK));
        awaitBroadcast(BROADCAST + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TRACK));
        assertSame(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
    }

    @Test
    public void deleteEndingAfterServiceIsDestroyedIsStillReported() {
        download(TRACK);
        awaitBroadcast(BROADCAST + "DOWNLOADED");
        File file = new File(cache.getPath(TRACK));

        // The delete is asked for through the binder, then the service is destroyed before the
        // test waits. DELETED still arrives and the file is gone, so the job finishes without the
        // service.
        assertTrue(cache.deleteDownload(TRACK));
        services.get(AudioCacheService.class.getName()).destroy();
        awaitBroadcast(BROADCAST + "DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadOfAnotherFileKeepsTheIndex() {
        // Fills one item in the index named roundtrip_a.dat with values that differ from the
        // defaults.
        cache.setCurrentFilename("roundtrip_a.dat");
        cache.setStatus(TRACK, CacheItem.CacheState.PAUSED);
        cache.setDownloaded(TRACK, true);
        cache.setPosition(TRACK, 1234);
        cache.setFlags(TRACK, 5);

        // Saves the current map under another name, roundtrip_b.dat. SAVED carries that name.
        start(cacheIntent("SAVE_CACHE", "FILENAME", "roundtrip_b.dat"));
        awaitBroadcast(BROADCAST + "SAVED");
        assertEquals("roundtrip_b.dat", received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Changed only after the save, so the 1234 read back below has to come from the file and
        // not from this in-memory edit.
        cache.setPosition(TRACK, 9999);

        start(cacheIntent("LOAD_CACHE", "FILENAME", "roundtrip_b.dat"));
        awaitBroadcast(LOADER + "LOADED");
        cache.setCurrentFilename("roundtrip_b.dat");
        CacheItem item = cache.getCacheItem(TRACK);
        assertSame(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1234, item.position);
        assertEquals(5, item.flags);
    }

    @Test
    public void loadOfMissingFileReportsNotFound() {
        // A file that was never saved produces two broadcasts: FILE_NOT_FOUND naming the file, and
        // ERROR with an empty FILE extra.
        start(cacheIntent("LOAD_CACHE", "FILENAME", "never_saved.dat"));
        awaitBroadcast(BROADCAST + "ERROR");
        assertEquals("never_saved.dat", received(LOADER + "FILE_NOT_FOUND").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("", received(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void switchOfIndexFileSavesOldAndLoadsNew() throws IOException {
        String other = "http://audio.example.com/tracks/other.wav";
        // switch_b.dat exists on disk with one PAUSED entry; switch_a.dat does not exist, so
        // switching to it reports FILE_NOT_FOUND.
        writeIndex("switch_b.dat", other, CacheItem.CacheState.PAUSED);
        cache.setCurrentFilename("switch_a.dat");
        awaitBroadcast(LOADER + "FILE_NOT_FOUND");
        cache.setStatus(TRACK, CacheItem.CacheState.QUEUED);

        // Switching away from switch_a.dat saves its map, and switch_b.dat is loaded in its place.
        // The QUEUED entry for TRACK stays in switch_a.dat's file and is absent from the new
        // current map.
        cache.setCurrentFilename("switch_b.dat");
        awaitBroadcast(BROADCAST + "LOADED");
        awaitBroadcast(BROADCAST + "SAVED");
        assertEquals("switch_a.dat", received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertSame(CacheItem.CacheState.QUEUED, readIndex("switch_a.dat").getStatus(TRACK));
        assertSame(CacheItem.CacheState.PAUSED, cache.getCacheItem(other).state);
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void firstIndexFileTakesOverTheItemsAddedBeforeIt() throws IOException {
        String other = "http://audio.example.com/tracks/other.wav";
        writeIndex("first_cache.dat", other, CacheItem.CacheState.PAUSED);
        // Set while no index file is current. After the first file loads, this entry and the
        // file's own entry are both present.
        cache.setStatus(TRACK, CacheItem.CacheState.QUEUED);

        cache.setCurrentFilename("first_cache.dat");
        awaitBroadcast(BROADCAST + "LOADED");
        assertSame(CacheItem.CacheState.QUEUED, cache.getCacheItem(TRACK).state);
        assertSame(CacheItem.CacheState.PAUSED, cache.getCacheItem(other).state);
    }

    @Test
    public void legacyIndexIsMergedIntoTheCurrentOneThenDeleted() throws IOException {
        // Seeds the file to merge. The current index merged_cache.dat has no file, hence the
        // FILE_NOT_FOUND awaited next.
        writeIndex("legacy_cache.dat", MISSING, CacheItem.CacheState.PAUSED);
        cache.setCurrentFilename("merged_cache.dat");
        awaitBroadcast(LOADER + "FILE_NOT_FOUND");
        cache.setStatus(TRACK, CacheItem.CacheState.QUEUED);

        // Merging adds the legacy entry and keeps TRACK's QUEUED entry; the legacy file is then
        // deleted, which is polled for because it happens off the test thread.
        cache.requestMergeAndDelete("legacy_cache.dat");
        awaitBroadcast(BROADCAST + "LOADED");
        assertSame(CacheItem.CacheState.PAUSED, cache.getCacheItem(MISSING).state);
        assertSame(CacheItem.CacheState.QUEUED, cache.getCacheItem(TRACK).state);
        await(() -> !app.getFileStreamPath("legacy_cache.dat").exists());
        // a merged file is not asked for again
        cache.requestMergeAndDelete("legacy_cache.dat");
        // Nothing was queued by the second request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- rules

    @Test
    public void mapAddsOnFirstWriteAndReportsOnlyRealStatusChanges() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The listener receives "url status" for each reported change, so changes shows exactly
        // what was reported.
        map.statusListener = (url, status) -> changes.add(url + " " + status);

        // An unknown URL gives the shared empty item itself, not null.
        assertSame(CacheItem.empty(), map.getItem(TRACK));
        assertSame(CacheItem.CacheState.NONE, map.getStatus(TRACK));
        // setDownloaded creates the entry but reports no status change. The repeated QUEUED is
        // reported once, so only two changes are recorded.
        map.setDownloaded(TRACK, true);
        assertTrue(map.contains(TRACK));
        map.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        map.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        map.setFlagsAndStatus(TRACK, 2, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList(TRACK + " QUEUED", TRACK + " DOWNLOADING"), changes);

        // an item is a copy: changing it leaves the map alone
        map.getItem(TRACK).state = CacheItem.CacheState.ERROR;
        assertSame(CacheItem.CacheState.DOWNLOADING, map.getStatus(TRACK));
    }

    @Test
    public void damagedIndexFileFailsToLoad() throws IOException {
        // A valid index with one entry, written to memory first so its length is known.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        try (OutputStream file = app.openFileOutput("damaged.dat", Context.MODE_PRIVATE)) {
            // Drops the last 3 bytes, so the file ends partway through its data.
            file.write(out.toByteArray(), 0, out.size() - 3);
        }

        // The truncated file gives ERROR and no LOADED broadcast, and nothing is registered under
        // its name.
        start(cacheIntent("LOAD_CACHE", "FILENAME", "damaged.dat"));
        awaitBroadcast(BROADCAST + "ERROR");
        assertNull(received(LOADER + "LOADED"));
        assertNull(AudioCacheService.getRegisteredCache("damaged.dat"));
    }

    @Test
    public void registryKeepsMapsByFileName() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // A map registered under an empty name is not kept.
        AudioCacheService.registerCache("", map);
        assertNull(AudioCacheService.getRegisteredCache(""));
        AudioCacheService.registerCache("registry.dat", map);
        assertSame(map, AudioCacheService.getRegisteredCache("registry.dat"));
        // Registering null removes the map registered under that name.
        AudioCacheService.registerCache("registry.dat", null);
        assertNull(AudioCacheService.getRegisteredCache("registry.dat"));
    }

    @Test
    public void fullMapDropsOldestEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The limit is 1, and the listener records "url success" for each deleted file.
        AudioCacheMap map = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + " " + success));
        File file = new File(map.getDirectory(), "tone.wav");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath(TRACK, "tone.wav");
        map.setDownloaded(TRACK, true);

        // Adding a second URL evicts TRACK, deletes its downloaded file from the map's directory,
        // and reports success as true.
        map.setStatus(MISSING, CacheItem.CacheState.QUEUED);
        assertFalse(map.contains(TRACK));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(TRACK + " true"), deleted);
    }

    @Test
    public void newFileNamesComeFromTheUrlAndAreUnique() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        // The name comes from the URL's last path segment, without the query.
        assertEquals("tone.wav", map.createPath(TRACK + "?hold"));
        assertTrue(new File(directory, "tone.wav").createNewFile());
        // tone.wav exists on disk, so the next name gets "-1" before the extension.
        assertEquals("tone-1.wav", map.createPath(TRACK));
        map.setPath("http://other.example.com/tone.wav", "tone-1.wav");
        // tone-1.wav is not on disk but is claimed as another entry's path, so the name moves on
        // to tone-2.wav.
        assertEquals("tone-2.wav", map.createPath(TRACK));
    }

    @Test
    public void downloadRefusesHtmlAndNeedsNetwork() {
        // An HTML page is refused: it ends in ERROR and leaves no file.
        String page = "http://audio.example.com/tracks/page.html";
        download(page);
        awaitBroadcast(BROADCAST + "ERROR");
        assertSame(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(new File(cache.getPath(page)).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the binder's download returns false, adds no entry and shows no
        // notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK));
        assertFalse(cache.isCached(TRACK));
        assertFalse(notificationShown());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws IOException {
        // The download starts while updater_a.dat is current.
        String url = TRACK + "?hold";
        cache.setCurrentFilename("updater_a.dat");
        download(url);
        File file = new File(cache.getPath(url));
        await(() -> file.length() > 0);
        // The index is switched to updater_b.dat while the transfer is still running.
        cache.setCurrentFilename("updater_b.dat");

        Host.release();
        awaitBroadcast(BROADCAST + "DOWNLOADED");
        // The finished download is recorded in updater_a.dat on disk, including its file name, and
        // the file is kept.
        CacheItem item = readIndex("updater_a.dat").getItem(url);
        assertTrue(item.downloaded);
        assertEquals(file.getName(), item.fileName);
        assertTrue(file.exists());
        assertFalse(notificationShown());
    }

    @Test
    public void downloadFailingAfterSwitchStillEndsTheNotification() {
        // A held download under failed_a.dat, with a failing one started behind it, then a switch
        // to failed_b.dat before either ends.
        String url = TRACK + "?hold";
        cache.setCurrentFilename("failed_a.dat");
        download(url);
        File file = new File(cache.getPath(url));
        await(() -> file.length() > 0);
        download(MISSING);
        cache.setCurrentFilename("failed_b.dat");

        Host.release();
        // Both endings are awaited by action and not in order, since received keeps every
        // broadcast. Once both have ended, the notification is gone.
        awaitBroadcast(PACKAGE + "FileDownloader.broadcast.ERROR");
        awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertFalse(notificationShown());
    }
}
