package com.mivorio.dev729177.app931464;

import android.app.Activity;
import android.content.Context;

/**
 * A screen's display name and accent colour.
 */
final class ActivityIntentFactory {

    private ActivityIntentFactory() {
    }

    /**
     * @param context The screen, or any other Context.
     * @param accentColor The screen's accent colour (not used for the name).
     * @return The screen's title, or the app's name when the Context is no Activity.
     */
    static String getAppName(Context context, int accentColor) {
        // An Activity without a title falls back to the app name, just like a Context that is not
        // an Activity.
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }

    /**
     * @return The theme's accent colour.
     */
    static int getAccentColor(Context context) {
        // This is resolved against the given Context's theme, so two screens with different themes
        // get different colours.
        return ThemeAttrs.resolveColor(context, android.R.attr.colorAccent);
    }
}
