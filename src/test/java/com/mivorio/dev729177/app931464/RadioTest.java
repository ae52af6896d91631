/*
 * Drives the two radio screens, Radio254424 and Radio254425, through Robolectric against the
 * AudioService that Host starts before each test. Each test opens a screen by its label from the
 * home activity and waits for the service to hold a playlist. It then taps rows and controls, uses
 * the options menu or the context menu, and checks both the service state and the views. The
 * screen and the service share one playlist object, so a test can change a station's URI through
 * the service and the screen uses it. Track-info dialogs are found through ShadowDialog once their
 * progress spinner has been replaced.
 */
package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The two radio screens as a user drives them: open, play, the controls, the options menu, and the
 * track-info dialog with the station's status read from its server's 7.html page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class RadioTest {
    /**
     * The dialog fields join their lines with the platform separator, so expected texts are built
     * from it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.startServices();
        service = (AudioService) Host.service(AudioService.class);
    }

    /** Opens a screen from the home list, with extra launch settings, and waits for the service. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The label comes from the manifest entry of the screen's class, the same text the home
        // list shows.
        String label = pm.getActivityInfo(new ComponentName(app, screen), 0).loadLabel(pm).toString();
        Intent intent = AppStartTest.open(Robolectric.buildActivity(Activity000.class).setup().get(), label);
        // Fails if the home list's entry for this label does not lead to the requested class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent.putExtras(extras)).setup();
        // The screen is only usable once the service holds a playlist; Host.runUntil keeps the
        // test waiting until then.
        Host.runUntil(() -> service.getPlaylist() != null);
        return controller;
    }

    /** The row view of a station (the list stand-in holds a ListView). */
    private static View row(Activity activity, int position) {
        ViewGroup recycler = activity.findViewById(R.id.recycler);
        return ((ListView) recycler.getChildAt(0)).getChildAt(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the context menu's one entry, as the framework hands it on. */
    private static void askTrackInfo(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        // Calls the activity's handler directly with the built menu's item, since no real
        // long-press dispatch happens here.
        activity.onContextItemSelected(menu.getItem(0));
    }

    /** Waits for the track-info dialog (the "getting track info" spinner gone). */
    private static AlertDialog trackInfoDialog() throws Exception {
        // The dialog list can hold the same dialog more than once, hence distinct. Waiting ends
        // only when exactly one dialog is showing and the latest is a showing non-progress dialog.
        Host.runUntil(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct()
                .count() == 1 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so assertNull on a field means the dialog hides it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void openShowsTheStationsAndPlaysTheFirst() throws Exception {
        // Opened without extras, the screen starts playing its first station by itself.
        Radio254424 radio = open(Radio254424.class, new Intent()).get();

        assertEquals("Radio 254424", radio.getTitle().toString());
        assertEquals("Radio One", ((TextView) row(radio, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Radio Two", ((TextView) row(radio, 1).findViewById(R.id.row_title)).getText().toString());
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Radio One", text(radio, R.id.track_title));
        // While playing, pause and stop are visible and play is hidden.
        assertTrue(shown(radio, R.id.pause));
        assertFalse(shown(radio, R.id.play));
        assertTrue(shown(radio, R.id.stop));
    }

    @Test
    public void launchingIntentsTrackPlays() throws Exception {
        // AutoPlayTrack 1 selects the second station of Radio254425's list, Radio Four, and plays
        // it.
        Radio254425 radio = open(Radio254425.class, new Intent().putExtra("AutoPlayTrack", 1)).get();

        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Radio Four", service.getCurrentItem().title);
        assertEquals("Radio Four", text(radio, R.id.track_title));
    }

    @Test
    public void tapPlaysAStationThenPausePlayAndStop() throws Exception {
        // With fromNotification set, opening the screen does not start playback, so the service
        // stays Stopped.
        Radio254424 radio = open(Radio254424.class, new Intent().putExtra("fromNotification", true)).get();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        row(radio, 1).performClick();
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Radio Two", text(radio, R.id.track_title));
        // After the tap the service reports player type 3.
        assertEquals(3, service.playerType);

        radio.findViewById(R.id.pause).performClick();
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Paused);
        assertTrue(shown(radio, R.id.play));
        assertFalse(shown(radio, R.id.pause));

        radio.findViewById(R.id.play).performClick();
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Playing);
        assertEquals("Radio Two", service.getCurrentItem().title);

        radio.findViewById(R.id.stop).performClick();
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Stopped);
        // After stop the title falls back to "No track" and the elapsed time to 0:00.
        assertEquals("No track", text(radio, R.id.track_title));
        assertEquals("0:00", text(radio, R.id.time_current));
    }

    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        Radio254424 radio = open(Radio254424.class, new Intent().putExtra("fromNotification", true)).get();

        askTrackInfo(radio, 1);
        AlertDialog dialog = trackInfoDialog();

        // The title field holds the station name, a blank line and the current song read from the
        // status page.
        assertEquals("Radio Two" + NL + NL + "Quartet - Night Tune", field(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 25 (21 unique)" + NL + "Peak listeners: 60" + NL
                + "Max listeners: 200" + NL + "Bitrate: 192 kbps", field(dialog, R.id.shoutcast_text));
        assertEquals("Music all day.", field(dialog, R.id.description_text));
        // The artist field stays hidden for a radio station.
        assertNull(field(dialog, R.id.artist_text));
        // A successful lookup does not record the URI as a bad page.
        assertNull(radio.lastBadHtml);
    }

    @Test
    public void failingStatusPageShowsNoStatusAndIsNotAskedAgain() throws Exception {
        Radio254425 radio = open(Radio254425.class, new Intent().putExtra("fromNotification", true)).get();
        // This station's server has no status page (the screen shares its playlist with the service).
        String uri = "http://nopage.example.com:8000/live";
        // Changing the item in the service's playlist changes what the screen uses for that row.
        service.getPlaylist().getItem(1).uri = uri;

        askTrackInfo(radio, 1);
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Radio Four", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("Jazz at night.", field(dialog, R.id.description_text));
        // The station's URI is remembered as having no status page.
        assertEquals(uri, radio.lastBadHtml);

        // Closes the dialog before asking again, so the wait below sees only the new dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        askTrackInfo(radio, 1);
        // No lookup is started: the dialog comes at once.
        assertNull(radio.trackInfoTask);
        assertNull(field(trackInfoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void statusLookupThatFailsOnTheNetworkIsAskedAgain() throws Exception {
        Radio254424 radio = open(Radio254424.class, new Intent().putExtra("fromNotification", true)).get();
        // Nothing listens there: a network error (-2), which does not mark the station as bad.
        service.getPlaylist().getItem(0).uri = "http://localhost:1/live";

        askTrackInfo(radio, 0);
        assertNull(field(trackInfoDialog(), R.id.shoutcast_text));
        assertNull(radio.lastBadHtml);

        trackInfoDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        askTrackInfo(radio, 0);
        // Unlike the case with no page, a lookup task is started again.
        assertNotNull(radio.trackInfoTask);
    }

    @Test
    public void trackInfoWithoutAStationShowsTheToast() throws Exception {
        Radio254425 radio = open(Radio254425.class, new Intent().putExtra("fromNotification", true)).get();

        // Dialog id 3 is requested directly, with no row chosen first.
        radio.showDialog(3);
        Host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // Only the toast appears; the dialog created for the request is not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void optionsMenuStopsGoesToCurrentAndSetsTheModes() throws Exception {
        Radio254424 radio = open(Radio254424.class, new Intent()).get();
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Playing);

        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        // The radio screens leave the share and refresh items out of their options menu.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));

        assertTrue(radio.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single)));
        // Each mode item returns true and sets the mode on the service right away.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        radio.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        assertTrue(radio.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        // Even while playing, "go to current track" only shows this toast here.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(radio.onOptionsItemSelected(menu.findItem(R.id.stop)));
        Host.runUntil(() -> service.getState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void rotationBringsTheTrackInfoDialogBack() throws Exception {
        ActivityController<Radio254424> controller = open(Radio254424.class,
                new Intent().putExtra("fromNotification", true));
        askTrackInfo(controller.get(), 0);
        final Dialog before = trackInfoDialog();

        // recreate rebuilds the activity as a rotation would, with the dialog still open.
        controller.recreate();
        Dialog after = trackInfoDialog();
        assertEquals("Radio One" + NL + NL + "Morning Show", field(after, R.id.title_text));
        assertTrue(field(after, R.id.shoutcast_text).startsWith("Stream is online"));
        // The restored dialog belongs to the new activity instance, and the old one is no longer
        // showing.
        assertSame(controller.get(), after.getOwnerActivity());
        assertFalse(before.isShowing());
    }

    @Test
    public void indicatorsTurnShuffleOffAgainAndCycleRepeat() throws Exception {
        // The screen itself handles indicator clicks and routes by view id, so bare views carrying
        // the two ids are enough.
        View.OnClickListener radio = (View.OnClickListener) open(Radio254424.class,
                new Intent().putExtra("fromNotification", true)).get();
        View shuffle = new View(RuntimeEnvironment.getApplication());
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(RuntimeEnvironment.getApplication());
        repeat.setId(R.id.indicator_repeat);

        // Two clicks on shuffle turn it on and then off again.
        radio.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        radio.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Each click on repeat moves to the next mode, ONE_TRACK, then ALL_TRACKS, then OFF.
        for (Playlist.RepeatMode mode : Arrays.asList(Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF)) {
            radio.onClick(repeat);
            assertEquals(mode, service.getRepeatMode());
        }
    }
}
