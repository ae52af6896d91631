package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * @return The resource id a theme attribute points at, 0 when none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final resource; an attribute the theme
        // lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The context with the given style applied over its theme.
     */
    static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getPrimaryTextColor(Context context) {
        // A fallback of 0 is fully transparent, which is what an unset colour comes back as.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return The colour a colour attribute of the context's theme holds, 0 when unset.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The one attribute sits at index 0. The TypedArray is recycled in finally, even when
        // getColor throws.
        TypedArray ta = context.obtainStyledAttributes(new int[] {attr});
        try {
            return ta.getColor(0, fallback);
        } finally {
            ta.recycle();
        }
    }
}
