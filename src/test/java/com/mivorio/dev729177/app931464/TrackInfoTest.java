/*
 * Tests StreamInfoTask and MetadataTask under Robolectric. A Calls object records every callback a
 * task makes, in order. finish pumps the main looper until the AsyncTask reports FINISHED. Each
 * test then compares the recorded list with the expected sequence. Host.setUp runs before each
 * test, and the stalled-proxy test runs it again in its finally block after changing the
 * http.proxyPort property.
 */
package com.mivorio.dev729177.app931464;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info lookups the screens rest on: a live stream's status page and a file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records every call a lookup makes, in order. */
    static final class Calls implements StreamInfoTask.Listener, TrackInfoCallback {
        /**
         * Holds TrackMetadata, "url code" strings and MetadataResult objects (possibly null) in
         * arrival order. The tests compare entries with equals.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onMetadata(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }

        @Override
        public void onMetadata(MetadataResult result) {
            calls.add(result);
        }
    }

    /** Runs the main looper until the task has delivered (or dropped) its result. */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Allows at most 1000 rounds of 10 ms, about 10 s of real time. AsyncTask sets FINISHED
        // only in a message handled on the main thread, so without idle() the status would never
        // change.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the task has not finished within that time.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void streamStatusPageGivesTheStreamsStatus() throws Exception {
        Calls out = new Calls();
        StreamInfoTask task = new StreamInfoTask(out);
        task.execute("http://stream.example.com:8000/live");
        finish(task);

        // Exactly one callback is expected: a successful lookup never calls onError.
        assertEquals(1, out.calls.size());
        TrackMetadata status = (TrackMetadata) out.calls.get(0);
        assertEquals(1, status.online);
        assertEquals(12, status.currentListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(40, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Ann & Bob - Song, Part 2", status.getSongTitle());
    }

    @Test
    public void failedStatusLookupNamesTheUrlAndWhyThenGivesEmpty() throws Exception {
        // -1: no status page; -3: a page that is no status page; -2: no connection (retry allowed).
        for (Object[] failure : new Object[][] {
                {"http://nopage.example.com:8000/live", -1},
                {"http://notastatus.example.com/live", -3},
                {"http://localhost:1/live", -2}}) {
            Calls out = new Calls();
            StreamInfoTask task = new StreamInfoTask(out);
            task.execute((String) failure[0]);
            finish(task);
            // Each failure gives exactly two calls, onError first and then TrackMetadata.empty().
            // The list comparison uses TrackMetadata's equals.
            assertEquals(Arrays.asList(failure[0] + " " + failure[1], TrackMetadata.empty()), out.calls);
        }
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception {
        Calls out = new Calls();
        // A proxy that takes the connection and never answers keeps the lookup running.
        StreamInfoTask task = new StreamInfoTask(out);
        // Port 0 picks any free port; the backlog of 1 on loopback is enough for the single
        // connection.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
            // accept gives up after 30 s with SocketTimeoutException, so the test fails instead of
            // hanging.
            stall.setSoTimeout(30000);
            task.execute("http://stream.example.com:8000/live");
            // Once accept returns, the task is in the middle of its request. The accepted socket
            // stays open and silent until cancel(true), so the task cannot complete first, and
            // cancel returns true.
            try (Socket lookup = stall.accept()) {
                assertTrue(task.cancel(true));
            }
        } finally {
            Host.setUp();
        }
        // A cancelled task still reaches FINISHED through onCancelled on the main looper. The
        // empty list shows that neither onMetadata nor onError ran.
        finish(task);
        assertTrue(out.calls.isEmpty());
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        String uri = "http://files.example.com/song.mp3";
        // Registers artist, album and year for this data source in the shadow retriever, which the
        // task reads back.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String bad = "http://files.example.com/broken.mp3";
        // Setting this source throws IllegalArgumentException, which the test expects to turn into
        // a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());

        Calls out = new Calls();
        MetadataTask task = new MetadataTask(out);
        task.execute(uri);
        finish(task);
        MetadataResult tags = (MetadataResult) out.calls.get(0);
        assertEquals(Arrays.asList("Ann", "Songs", "1999"), Arrays.asList(tags.artist, tags.album, tags.year));

        // The same Calls object is reused, so the broken file's result is the second entry.
        task = new MetadataTask(out);
        task.execute(bad);
        finish(task);
        assertEquals(2, out.calls.size());
        assertNull(out.calls.get(1));
    }
}
