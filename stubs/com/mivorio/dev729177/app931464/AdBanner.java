// Stand-in for the ad service: every call is a no-op, and no ad is shown.
package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

public class AdBanner {

    public static void init(Application application) {
    }

    /** The container may be null. */
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
