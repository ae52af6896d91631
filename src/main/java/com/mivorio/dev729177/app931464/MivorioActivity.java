package com.mivorio.dev729177.app931464;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every screen: sets the layout through the setContentView() hook, puts the toolbar
 * (R.id.toolbar) in place as the action bar and navigates Up to the parent screen.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * The toolbar widget, or null when the layout has none.
     */
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, or the toolbar lookup finds nothing.
        setContentView();

        // The toolbar must be in place before the subclass goes on with its own onCreate.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar, or with the toolbar disabled, the window's own action bar is left as it
        // is.
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            ActionBar actionBar = getActionBar();
            // The Up arrow shows only when a subclass makes isParentReachable() return true. The
            // base returns false.
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once the subclass onCreate has finished, so the views it inflates are there.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Shows the given string as the toolbar title.
     * @param resId String resource id.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return Class names of the parent screen, the first that resolves is used.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default: no parent, so getParentClass returns null.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called after creation with the toolbar colour and its text colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Called after creation, when the content ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Passes the framework hook on to the overridable method. The base retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Adds the base's items to an inflated options menu.
     * @return true, the menu is to be shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when a parent is reachable. Otherwise the platform default
        // runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, NavigationHelper.getParentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance instead of
            // stacking a new one, and finish() removes this screen.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the parent screen named by getParentClassNamesArray().
     */
    public static class NavigationHelper {

        /**
         * @param activity The screen.
         * @param style The navigation style; every parent of this app is reachable in any style.
         * @return True when one of the parent class names resolves to a class.
         */
        public boolean isReachable(Activity activity, String style) {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity) {
            if (activity instanceof MivorioActivity) {
                // Names are tried in array order, and the first that loads wins. A screen that is
                // not a MivorioActivity has no parent.
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // try the next name
                    }
                }
            }
            return null;
        }
    }
}
