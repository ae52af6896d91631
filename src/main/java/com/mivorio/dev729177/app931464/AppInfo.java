package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return The package's versionName, or "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            // The versionName is passed on as it is, so it may be null when the package declares
            // none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get an empty string here instead of having to handle the exception.
            return "";
        }
    }
}
