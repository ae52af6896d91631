/*
 * Drives the three soundboard screens the way a user does: each is opened from the home screen's
 * list, and the test waits for its rows and checks the shared AudioService behind them. The
 * helpers read rows from the list inside R.id.recycler and tap a row, then wait for playback. They
 * also build a row's context menu as a long press would and read the toolbar's menu after
 * preparing it. setUp starts the host's services, so the service and its playlist carry over from
 * one screen to the next within a test. The tests cover playback, rotation against leaving, the
 * saved repeat mode, the permission flow for setting a ringtone, refresh, and a dialog restored
 * after recreation.
 */
package com.mivorio.dev729177.app931464;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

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
 * The soundboards Audio496315, Audio496317 and Audio496327, opened from the home screen with
 * SoundboardService and the playlist managers run by the host: the common path on Audio496315,
 * then what the other two do in their own code.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * Extra keys are this package prefix plus the class and extra name, as in P +
     * "SetRingtoneService.AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev729177.app931464.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Host.setUp runs before the services start, so the services start against the test's
        // setup.
        Host.setUp();
        Host.startServices();
    }

    /** Opens the screen listed under the label on the home screen; waits for its rows. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String label) throws Exception {
        // The home screen is built through create, start and resume each time, and the label must
        // match one of its entries.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        Intent intent = AppStartTest.open(home, label);
        // Fails early if the label leads to a different screen than the one the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The rows are filled in later, so the controller is returned only once the list shows at
        // least one.
        Host.runUntil(() -> !rows(controller.get()).isEmpty());
        return controller;
    }

    private static ListView list(Activity screen) {
        // The list is the first child of the recycler container.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * Reads only the rows the list has laid out as children, so positions are child positions;
     * this holds because these playlists are short.
     */
    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity screen, int position) {
        return list(screen).getChildAt(position);
    }

    private static AudioService service() {
        // The running SoundboardService instance is used through its AudioService type for
        // playback state and the playlist.
        return (AudioService) Host.service(SoundboardService.class);
    }

    private static void tap(Activity screen, int position) throws Exception {
        row(screen, position).performClick();
        // A tap counts as done only once the service reports that it is playing.
        Host.runUntil(() -> service().isPlaying());
    }

    /** The row's context menu as a long press builds it. */
    private static ContextMenu contextMenu(Activity screen, int position) {
        // createContextMenu makes the row and its parents add their items to this builder, giving
        // the same menu as a long press without the gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED plays a
        // refusal and MODE_ALLOWED a grant.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static Menu optionsMenu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu updates the checked states and visible items from the current state
        // before the test reads them.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithItsSoundsAndTitle() throws Exception {
        Activity screen = open(Audio496315.class, "Soundboard 496315").get();
        assertEquals("Soundboard 496315", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Low", "Middle", "High"), rows(screen));
        Menu menu = optionsMenu(screen);
        assertNotNull(menu.findItem(R.id.repeat_mode));
        // This soundboard offers repeat mode but no share or refresh items.
        assertNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(service().isStopped());
        assertEquals("Audio496315/playlist_4", service().getPlaylist().id);
    }

    @Test
    public void tapPlaysTheSound() throws Exception {
        Activity screen = open(Audio496315.class, "Soundboard 496315").get();
        tap(screen, 1);
        assertEquals("Middle", service().getNowPlayingText());
        assertEquals(1, service().playerType);
        // Only the tapped row is marked as current.
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
    }

    @Test
    public void leavingStopsTheSoundButRotatingDoesNot() throws Exception {
        ActivityController<Audio496315> controller = open(Audio496315.class, "Soundboard 496315");
        tap(controller.get(), 0);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Changing the rotation before recreate makes the rebuild a configuration change. Playback
        // must survive it, and the new list must mark row 0 again.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.runUntil(() -> row(controller.get(), 0) != null && row(controller.get(), 0).isActivated());
        assertTrue(service().isPlaying());

        // Pausing counts as leaving this screen, and leaving stops the sound.
        controller.pause();
        Host.runUntil(() -> service().isStopped());
    }

    @Test
    public void theOtherSoundboardsPlayATapKeepItOnRotatingAndStopOnLeaving() throws Exception {
        ActivityController<Audio496317> second = open(Audio496317.class, "Soundboard 496317");
        assertEquals(Arrays.asList("Bell", "Horn", "Drum"), rows(second.get()));
        tap(second.get(), 2);
        assertEquals("Drum", service().getNowPlayingText());
        // Audio496317 stops the sound when the user leaves, through its own code.
        second.userLeaving();
        Host.runUntil(() -> service().isStopped());

        ActivityController<Audio496327> third = open(Audio496327.class, "Soundboard 496327");
        tap(third.get(), 0);
        assertEquals("Audio496327/playlist_6", service().getPlaylist().id);
        assertEquals("Knock", service().getNowPlayingText());
        // Rotating reloads the list as another instance; the playing sound stays current in it.
        tap(third.get(), 1);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        third.recreate();
        Host.runUntil(() -> row(third.get(), 1) != null);
        assertTrue(row(third.get(), 1).isActivated());
        // The reloaded playlist keeps the tapped sound, index 1, as current.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        third.userLeaving();
        Host.runUntil(() -> service().isStopped());
    }

    @Test
    public void repeatModeIsSavedAndRestoredAndStopEndsTheSound() throws Exception {
        ActivityController<Audio496315> controller = open(Audio496315.class, "Soundboard 496315");
        Activity screen = controller.get();
        Menu menu = optionsMenu(screen);
        // With nothing saved yet, repeat is off.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        tap(screen, 2);
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.stop));
        Host.runUntil(() -> service().isStopped());
        // Once stopped there is no current track, so this item shows a toast instead of scrolling.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The first screen is fully torn down before the second opens, so the mode can only come
        // from what was saved.
        controller.pause().stop().destroy();

        // The soundboards share one preferences file for the mode.
        Activity again = open(Audio496317.class, "Soundboard 496317").get();
        assertTrue(optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void setsARingtoneAfterWriteSettingsAndStorageAccess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings starts out refused, so choosing a sound type first asks for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open(Audio496315.class, "Soundboard 496315").get();
        ContextMenu menu = contextMenu(screen, 2);
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                titles(menu));
        assertEquals(1, menu.getItem(0).getGroupId());
        assertEquals(2, menu.getItem(0).getItemId());

        // The item is handled, and the screen shows a dialog asking for write settings.
        assertTrue(screen.onContextItemSelected(menu.getItem(0)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the click's handler start the settings page for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the grant in place, returning from settings moves on to the storage permission,
        // requested with code 1 after the ringtone item.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage starts SetRingtoneService with row 2's item, "High", and the ringtone
        // type.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("High", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The service really runs, so the test waits until the default ringtone is set.
        Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void soundIsNotSetWithoutStorageOrPermissionAndNoRingtoneWithoutPhone() throws Exception {
        Activity screen = open(Audio496317.class, "Soundboard 496317").get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is not set mounted at this point, so the notification item only shows an error
        // toast.
        screen.onContextItemSelected(contextMenu(screen, 0).getItem(1));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextMenu(screen, 0).getItem(2));
        // The alarm item requests storage with code 3, unlike code 1 for the ringtone item.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage permission starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // Without a phone the context menu leaves out the ringtone item and offers only two types.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"),
                titles(contextMenu(screen, 0)));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Activity screen = open(Audio496327.class, "Soundboard 496327").get();
        assertEquals(Arrays.asList("Knock", "Buzz", "Ping", "Clap"), rows(screen));
        Playlist expanded = service().getPlaylist();
        MenuItem refresh = optionsMenu(screen).findItem(R.id.refresh);
        // The refresh item has no action view while idle. Selecting it adds one while the list
        // reloads, and the view is removed when loading ends.
        assertNull(refresh.getActionView());

        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Host.runUntil(() -> refresh.getActionView() == null);
        // Refresh replaces the playlist with a new instance but the same rows, and the saved
        // status must end up SAVED.
        assertNotSame(expanded, service().getPlaylist());
        assertEquals(Arrays.asList("Knock", "Buzz", "Ping", "Clap"), rows(screen));
        Host.runUntil(() -> Audio496327_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    @Config(shadows = ShadowManagedDialogs.class)
    public void rotatingWhileASoundsTagsAreReadShowsThemAfterwards() throws Exception {
        // Gives the first sound's asset tags, so the track info dialog has an artist to show.
        Host.tagAsset("tone_b.ogg", "Bo", "Knocks", "2020");
        ActivityController<Audio496327> controller = open(Audio496327.class, "Soundboard 496327");
        // Track info (group 6) as the music player's menu offers it, on the first sound.
        controller.get().onContextItemSelected(contextMenu(controller.get(), 0).add(6, 0, 0, "Track info"));
        // Rotated before the tags come back: the new screen, whose list is still loading, reads them again.
        controller.recreate();
        // ShadowManagedDialogs lets the Activity restore its managed dialog on the new screen, so
        // the test waits until that dialog shows the tags.
        Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Bo", artist.getText().toString());
    }
}
