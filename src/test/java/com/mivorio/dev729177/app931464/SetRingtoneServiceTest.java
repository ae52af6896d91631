/*
 * Tests SetRingtoneService under Robolectric by starting it the way the screens' context menu does
 * and checking the local broadcast it sends back. setUp registers a receiver for both result
 * actions, and that receiver collects every broadcast into the per-test list. setAsSound notes the
 * list size, starts the service and keeps running the main looper until one more broadcast
 * arrives, then returns it. One test sets the same track for each of the three sound types and
 * checks the MediaStore row, file and bytes. The other checks that a live stream and a missing web
 * track are refused and leave no default and no media rows.
 */
package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService started as the screens' context menu starts it, with a row's item, the
 * playlist's audio folder and the sound type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key in these tests is this prefix plus a suffix, for example P +
     * "ERROR".
     */
    private static final String P = "com.mivorio.dev729177.app931464.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only when each of its categories is listed in the filter, so listing
        // the default category lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // JUnit makes a new test instance for each test, so the list this receiver fills starts
        // empty in every test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The four resource arrays are parallel, one entry per track, and are passed in this order to
     * the builder's fromResources.
     */
    private static Playlist playlist(int files, int titles, int descriptions, int types) {
        Application app = RuntimeEnvironment.getApplication();
        return new Playlist.PlaylistBuilder(app).fromResources(app, files, titles, descriptions, types).build();
    }

    /** Starts the service and waits for its broadcast. */
    private Intent setAsSound(Playlist playlist, int index, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The size before starting marks where this call's broadcast will land, so earlier
        // broadcasts in the same test are skipped.
        int count = broadcasts.size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls at most 500 times at 10 ms, about five seconds, and idles the main looper each
        // pass so the posted broadcast gets delivered. If nothing arrives, get(count) throws and
        // the test fails.
        for (int i = 0; i < 500 && broadcasts.size() == count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.get(count);
    }

    @Test
    public void setsTrackAsRingtoneNotificationOrAlarm() throws Exception {
        Playlist sounds = playlist(R.array.Audio496315_track_files, R.array.Audio496315_track_titles,
                R.array.Audio496315_track_descriptions, R.array.Audio496315_track_types);
        byte[] tone;
        // The expected bytes of track 1, "Middle", which the copied sound must match exactly.
        try (InputStream in = app.getAssets().open("tone_b.ogg")) {
            tone = in.readAllBytes();
        }
        // The three arrays are parallel and indexed by t: each sound type, the folder it must be
        // stored in, and the MediaStore flag it must set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int t = 0; t < types.length; t++) {
            assertEquals(P + "RINGTONE_SET", setAsSound(sounds, 1, types[t]).getAction());
            // The default for the type must point at a MediaStore row that the query can read.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Middle", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(folders[t], c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                for (int f = 0; f < flags.length; f++) {
                    // Only the flag for the current type may be 1. For t = 1 (notification) this
                    // expects IS_RINGTONE 0, IS_NOTIFICATION 1 and IS_ALARM 0. The flag name is
                    // the failure message.
                    assertEquals(flags[f], f == t ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[f])));
                }
                // The row's data path must name a real file, not only a MediaStore entry.
                assertTrue(new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).isFile());
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(tone, in.readAllBytes());
            }
        }
    }

    @Test
    public void liveStreamOrUnreachableTrackIsNotSet() throws Exception {
        Playlist stations = playlist(R.array.Radio254424_track_files, R.array.Radio254424_track_titles,
                R.array.Radio254424_track_descriptions, R.array.Radio254424_track_types);
        // Entry 0 of this playlist is a live stream, which the service must refuse with a message
        // that mentions it.
        Intent refused = setAsSound(stations, 0, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", refused.getAction());
        assertTrue(refused.getStringExtra(P + "ERROR_MESSAGE").contains("live stream"));

        // A track from the web that the server does not have.
        Playlist tracks = playlist(R.array.Audio496286_track_files, R.array.Audio496286_track_titles,
                R.array.Audio496286_track_descriptions, R.array.Audio496286_track_types);
        Intent failed = setAsSound(tracks, 1, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", failed.getAction());
        // The error names the file that could not be fetched.
        assertTrue(failed.getStringExtra(P + "ERROR_MESSAGE").contains("first_light.mp3"));

        // Neither failure may change the default notification sound or leave an audio row behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
