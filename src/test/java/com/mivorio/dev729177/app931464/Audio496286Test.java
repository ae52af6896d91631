/*
 * Robolectric tests of the music player screen (Audio496286), reached through AppStartTest.open
 * with an AutoPlayTrack extra. Before each test the host services start and external storage is
 * mounted; open() then waits until the screen's adapter holds all five TRACKS. Helpers drive rows,
 * buttons, the context menu and dialogs, and settle() alternates running the started services with
 * idling the main looper, so that requests reach the service and its replies reach the screen
 * before anything is checked. The last tests call StreamInfoListener, showDialog and
 * onContextItemSelected directly to pin down the rules the visible behaviour rests on.
 */
package com.mivorio.dev729177.app931464;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music player (Audio496286) opened from the home screen, its jobs one test each, then the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio496286Test {
    /**
     * Package prefix used to build intent action and extra names, e.g. P +
     * "SetRingtoneService.RINGTONE_TYPE" is the key the set-as-sound intent is read with.
     */
    private static final String P = "com.mivorio.dev729177.app931464.";
    /**
     * Titles in list order; index 0 is the tone_a.ogg asset whose tags some tests set, and index
     * 4, Radio One, is the live stream.
     */
    private static final List<String> TRACKS =
            Arrays.asList("Tone A", "First Light", "Morning Walk", "Evening Walk", "Radio One");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, stop, restart or recreate the screen; after recreate, screen must
     * be fetched from it again.
     */
    private ActivityController<Audio496286> controller;
    private Audio496286 screen;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.startServices();
        // Mounted by default so set-as-sound requests get past the storage check; one test removes
        // it to get the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the music player from the home screen and waits until its list is filled. */
    private void open(String extra, int value) throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // open() passes -1 here, with which no track is playing after the list loads.
        Intent intent = AppStartTest.open(home, "Music Player").putExtra(extra, value);
        controller = Robolectric.buildActivity(Audio496286.class, intent).setup();
        screen = controller.get();
        // Checking the count as well as the adapter keeps the wait going until all five tracks are
        // in, not just until an adapter is attached.
        Host.runUntil(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == TRACKS.size());
        // Called for its side effect: idling the looper lets a layout pass create the rows the
        // tests then touch.
        titles();
    }

    private void open() throws Exception {
        open("AutoPlayTrack", -1);
    }

    private ListView list() {
        // Rows are child views of this ListView, so index 0 is the first visible row, which is not
        // track 0 once the list is scrolled.
        return (ListView) screen.recyclerView.getChildAt(0);
    }

    /** The titles the list shows (after a frame has laid it out). */
    private List<String> titles() {
        // 20 ms of looper time lets a layout pass run, so child views exist before they are read;
        // only laid-out rows are collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private AudioService service() {
        return (AudioService) Host.service(AudioService.class);
    }

    /** Lets the started services and the main looper run their turn. */
    private static void settle() throws Exception {
        // Five rounds give a chain of service work and main-thread replies several turns each;
        // anything needing more turns would still be pending when a test checks.
        for (int i = 0; i < 5; i++) {
            Host.runServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int row, String entry) throws Exception {
        View rowView = list().getChildAt(row);
        // The long click must be consumed; the context menu then appears as an AlertDialog under
        // the ShadowManagedDialogs shadow.
        assertTrue(rowView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                // Clicking through the list's shadow runs the dialog's item listener as a real tap
                // would; settling follows because the chosen action may start services.
                shadowOf(entries).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + entry + " in the context menu of row " + row);
    }

    /** Waits until the track info dialog (dialog 2) shows, and returns its content. */
    private static View trackInfo() throws Exception {
        // The dialog can show before its content is filled in, so the wait also needs the scroll
        // view to be present.
        Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The options menu the toolbar holds. */
    private android.view.Menu menu() {
        // The screen's options live on its toolbar, so the toolbar's menu is the one whose checked
        // states are read.
        return ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static int iconOf(View button) {
        Drawable drawable = ((ImageButton) button).getDrawable();
        // The resource id the drawable was created from identifies which repeat icon is shown
        // without comparing images.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void openShowsTheTracksTheTitleAndThePlayerControls() throws Exception {
        open();
        assertEquals("Music Player", screen.getActionBar().getTitle().toString());
        assertEquals(TRACKS, titles());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Expanded from the playlists on the web, then saved for the next open.
        assertEquals(PlaylistStatus.SAVED, Audio496286_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedTrackPlaysAndIsShownAsNowPlaying() throws Exception {
        open();
        // Row 1 is First Light; tapping it starts that track in the service, swaps play for pause
        // and activates the row.
        list().getChildAt(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("First Light", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Laying the list out again applies the activated state to the rows before it is read.
        titles();
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListIsThere() throws Exception {
        // AutoPlayTrack 3 names the fourth track, Evening Walk, which is started once the list has
        // loaded.
        open("AutoPlayTrack", 3);
        settle();
        assertEquals("Evening Walk", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void buttonsDriveThePlayerAndTheSeekBarFollowsIt() throws Exception {
        open();
        list().getChildAt(0).performClick();
        settle();
        // Three seconds of looper time let the once-a-second position poll run; the bar counts
        // milliseconds, so progress lands in (2000, 3000], and a time such as 2500 ms shows as
        // 0:02 (2500 / 1000 = 2 s, 0 min). The 1:00 total is a 60000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The bar and the time follow the position, polled once a second.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 2000 && seekBar.getProgress() <= 3000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        // Dragging the bar seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        // The seek to 30000 ms is 30000 / 1000 = 30 seconds, which the current time shows as 0:30.
        assertEquals(30, service().getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: 500 ms later it is INVISIBLE, and it is visible
        // again once a track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        // From Tone A, next moves to First Light and prev back to Tone A, playing in both cases.
        tap(R.id.next);
        assertEquals("First Light", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop from the options menu resets the position to 0:00 and clears the title; play with
        // no current track then starts the first track again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
        tap(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreToggledShownAndKeptForTheNextOpen() throws Exception {
        open();
        // Each tap on an indicator toggles its mode in the service and confirms it with a toast.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat taps step through the modes, here to one track and then to all tracks, and the
        // indicator's icon follows each step.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen.findViewById(R.id.indicator_repeat)));
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(screen.findViewById(R.id.indicator_repeat)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The options menu sets them as well.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Destroying and reopening checks that the modes were kept: the icon and the checked menu
        // items come back as one track and shuffle off.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(screen.findViewById(R.id.indicator_repeat)));
        android.view.Menu menu = menu();
        // Called by hand so the checked states are applied to the toolbar's menu before they are
        // read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheFileTagsOrTheStreamStatus() throws Exception {
        // The asset's artist, album and year are set here so the file lookup has tags to put into
        // the dialog.
        Host.tagAsset("tone_a.ogg", "Ann", "Tones", "2019");
        open();
        contextMenu(0, "Track info");
        View info = trackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short tone that comes with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // For the stream, the title shows the station name, a blank line and the song; the status
        // lines come from the stream's TrackMetadata (3 current and 2 unique listeners, peak 10,
        // max 50, 64 kbps), and the file tag rows are hidden.
        contextMenu(4, "Track info");
        info = trackInfo();
        // The expected text is built with the platform line separator, the one the dialog's lines
        // are joined with.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio One" + nl + nl + "Morning Show", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Max listeners: 50", "Bitrate: 64 kbps"), text(info, R.id.shoutcast_text));
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text,
                R.id.year_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void setAsSoundAsksForSettingsAndStorageAccessThenSetsIt() throws Exception {
        open();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored OP_WRITE_SETTINGS makes Settings.System.canWrite false, so the screen first
        // asks to open the write-settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        contextMenu(0, "Set as notification sound");

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage());
        // Confirming starts ACTION_MANAGE_WRITE_SETTINGS for a result with request code 50.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result arrives, so the screen sees the grant and moves on
        // to asking for storage with request code 2.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, ask.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);

        // Drains the services started so far, so the next one read is the ringtone request.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget the playlist manager's intents
        }
        // Granting storage starts SetRingtoneService with the notification type and the
        // long-pressed item.
        screen.onRequestPermissionsResult(2, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void setAsSoundRefusesALiveStreamAndNeedsStorage() throws Exception {
        // Storage permission is granted up front, so the refusals below come from the item and the
        // storage state alone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 4 is the live stream, which can't be set as a sound; the toast names the chosen kind
        // of sound.
        contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgainAndGotoCurrentTrackAnswers() throws Exception {
        open();
        AudioItem before = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0);
        // While the list is expanded again the refresh item carries an action view, cleared when
        // done; the same titles then come back as new item instances.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(menu().findItem(R.id.refresh).getActionView());
        Host.runUntil(() -> menu().findItem(R.id.refresh).getActionView() == null);
        assertEquals(TRACKS, titles());
        assertNotSame(before, ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0));

        // Nothing has played in this test, so there is no current track to scroll to.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingKeepsPlayingAndReturningLoadsTheSavedList() throws Exception {
        open();
        list().getChildAt(0).performClick();
        settle();
        // The save that follows the first expansion is over before the screen is left.
        Host.runUntil(() -> Audio496286_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        settle();
        List<Intent> saved = new ArrayList<>();
        // Listens for the PLAYLIST_SAVED broadcast that leaving the screen is expected to send.
        IntentFilter savedFilter = new IntentFilter(P + "Audio496286.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, savedFilter);
        // Leaving saves the list, while the service keeps playing.
        controller.userLeaving().pause().stop();
        Host.runUntil(() -> !saved.isEmpty());
        assertTrue(service().isPlaying());
        controller.restart().start().resume();
        // Peeked, not taken, so the LOAD intent stays queued for settle() to run; 86400000 ms is
        // 86400000 / 3600000 = 24 hours of allowed age.
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio496286.PlaylistManager.action.LOAD", load.getAction());
        assertEquals(86400000L, load.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        settle();
        // The loaded list still marks Tone A as current, so next goes on to First Light.
        Host.runUntil(() -> titles().equals(TRACKS));
        assertEquals("Tone A", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("First Light", service().getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "land")
    public void rotationKeepsTheTrackInfoDialogTheListPositionAndThePlayingTrack() throws Exception {
        open();
        list().getChildAt(1).performClick();
        settle();
        // Selecting position 2 scrolls the list so the first visible row is Morning Walk; the
        // context menu on row 0 therefore targets track 2.
        list().setSelection(2);
        assertEquals("Morning Walk", titles().get(0));
        contextMenu(0, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();
        trackInfo();

        // Rebuilds the activity as after a configuration change; the scroll position, the open
        // dialog and the playing track must all survive it.
        controller.recreate();
        screen = controller.get();
        Host.runUntil(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == TRACKS.size());
        // The rebuilt list starts again at track 2, so the visible rows are TRACKS from index 2
        // on.
        assertEquals(TRACKS.subList(2, 2 + list().getChildCount()), titles());
        assertEquals("Morning Walk", text(trackInfo(), R.id.title_text));
        // The dialog is rebuilt as a new instance showing the same track.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // The reloaded list is another instance: the service keeps the playing track current in it.
        assertEquals("First Light", service().getCurrentItem().title);
        // Index 1 is First Light, so next moves to Morning Walk.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        tap(R.id.next);
        assertEquals("Morning Walk", service().getCurrentItem().title);
    }

    @Test
    public void lookupRulesFailingStreamIsNotAskedAgainAndNoItemGivesAToast() throws Exception {
        open();
        AudioItem radio = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(4);
        // A network error (-2) leaves lastBadHtml untouched, while a page that is not a status
        // page (-3) records the stream's URL in it.
        StreamInfoListener listener = new StreamInfoListener(screen, radio);
        listener.onError(radio.uri, -2);
        assertNull(screen.lastBadHtml);
        listener.onError(radio.uri, -3);
        assertEquals(radio.uri, screen.lastBadHtml);
        // The stream's status is then not asked again: the dialog shows at once, without it.
        contextMenu(4, "Track info");
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        View info = shown.findViewById(R.id.scrollview);
        assertEquals("Radio One", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Dialog 3 with no item to look up (e.g. after its item was lost) closes with a toast.
        screen.showDialog(3);
        settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The dialog is dismissed along with the toast, rather than left open empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotatingWhileABundledTracksTagsAreReadShowsThemAfterwards() throws Exception {
        Host.tagAsset("tone_a.ogg", "Ann", "Tones", "2019");
        open();
        // Builds the row's context menu by hand and selects Track info directly, without settling,
        // so the tag lookup is still running when the screen is recreated.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if ("Track info".equals(item.getTitle().toString())) screen.onContextItemSelected(item);
        }
        // Rotated before the tags come back: the new screen, whose list is still loading, reads them again.
        controller.recreate();
        screen = controller.get();
        // The rebuilt screen's dialog shows the artist set on the asset.
        assertEquals("Ann", text(trackInfo(), R.id.artist_text));
    }
}
