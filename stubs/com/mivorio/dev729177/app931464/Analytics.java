// Stand-in for the analytics service: only a remembered tracking switch, which starts enabled
// (so the About screen shows the analytics notice by default). It sends nothing.
package com.mivorio.dev729177.app931464;

import android.content.Context;

public class Analytics {

    private static volatile boolean enabled = true;

    public static void disableTracking() {
        enabled = false;
    }

    public static void enableTracking(Context context) {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
