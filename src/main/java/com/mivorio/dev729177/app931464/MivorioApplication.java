package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Holds process-wide static copies of the application context and resources, set once in onCreate.
 */
public class MivorioApplication extends AirBopApplication {

    /**
     * Static application and resources.
     */
    private static Context appContext;
    private static Resources resources;

    /**
     * Returns the application Context.
     * @return The application Context.
     */
    public static Context getContext() {
        // Null until onCreate has run, so callers during attachBaseContext get nothing.
        return appContext;
    }

    /**
     * Applies developer mode: tracking is disabled while developer mode is on
     * and enabled otherwise.
     * @param enabled True if developer mode is on.
     */
    static void applyDeveloperMode(boolean enabled) {
        if (enabled) {
            Analytics.disableTracking();
        } else {
            // Needs appContext, so calling this before onCreate passes null to enableTracking.
            Analytics.enableTracking(appContext);
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Resolve the resources.
        resources = this.getResources();

        // Get the Application Context.
        appContext = getApplicationContext();

        AdBanner.init(this);
    }

}
