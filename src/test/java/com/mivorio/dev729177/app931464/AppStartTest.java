/*
 * Robolectric tests that build the home activity (Activity000), reach other screens by clicking
 * labelled rows of its list, and check what those screens show and how they close. The static open
 * helper is shared with Audio496286Test, which reaches the music player through it. The test that
 * opens a soundboard screen calls Host.setUp and Host.startServices before building anything; the
 * others build their activities at once.
 */
package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Opens the screen that the home screen's list shows under the given label. */
    static Intent open(Activity000 home, String label) {
        // Each row's toString() is compared with the label, so the adapter's items must render as
        // their labels; the first match wins, and its index is passed as both position and id.
        ListView list = home.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                // The started intent is only recorded on the home activity's shadow, not launched,
                // so callers build the target activity from it themselves; null would mean the
                // click started nothing.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no " + label + " on the home screen");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsHomeWithAbout() {
        // setup() drives the activity through create, start, resume and visible, so its action bar
        // and list exist before they are read.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        assertEquals("Mivorio Audio", home.getActionBar().getTitle().toString());
        assertNotNull(open(home, "About"));
    }

    @Test
    public void aboutShowsAppFactsAndUpCloses() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        Intent intent = open(home, "About");
        // The About screen is built from the intent the home click produced, so it starts exactly
        // as the home screen asked.
        ActivityController<MivorioAboutActivity> about =
                Robolectric.buildActivity(MivorioAboutActivity.class, intent).setup();
        MivorioAboutActivity a = about.get();
        assertEquals("About Mivorio Audio", a.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(a, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(a, R.id.app_developer));
        Spanned developer = (Spanned) ((TextView) a.findViewById(R.id.app_developer)).getText();
        // A single StyleSpan over the developer line shows that part of the text is styled, not
        // just its plain words.
        assertEquals(1, developer.getSpans(0, developer.length(), StyleSpan.class).length);
        assertEquals("Build version 5.1.2/2.0", text(a, R.id.build_version));
        assertEquals("Copyright © 2019", text(a, R.id.copyright));
        assertEquals(View.VISIBLE, a.findViewById(R.id.analytics_notice).getVisibility());
        // These parts of the layout stay hidden, while the analytics notice shows.
        for (int id : new int[] {R.id.about_mivorio, R.id.mivorio_logo, R.id.mivorio_banner, R.id.custom_text}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        // Up arrives as a menu item with android.R.id.home, to which the screen answers by
        // finishing.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void upFromAScreenReturnsHome() throws Exception {
        Host.setUp();
        Host.startServices();
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        Audio496315 screen = Robolectric.buildActivity(Audio496315.class, open(home, "Soundboard 496315")).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the system reuse the home activity already in the task and drop the
        // screens above it, instead of stacking a second home.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void developerModeTurnsTrackingOffAndOn() {
        // The test runner's application must be the app's own class, and getContext must hand back
        // that same instance.
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MivorioApplication.getContext());
        // Developer mode is read when the About screen is built, so each mode gets a freshly built
        // activity, and the test ends with the mode off.
        MivorioApplication.applyDeveloperMode(true);
        MivorioAboutActivity a = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.analytics_notice).getVisibility());
        MivorioApplication.applyDeveloperMode(false);
        a = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.analytics_notice).getVisibility());
        assertFalse(a.isFinishing());
    }
}
