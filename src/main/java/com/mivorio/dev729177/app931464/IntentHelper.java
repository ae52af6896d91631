package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the Intents that open the app's screens.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * @return An Intent that opens the given screen.
     */
    static Intent createIntent(Context context, Class<?> cls) {
        // An explicit Intent that names the screen's class, so only that screen receives it.
        return new Intent(context, cls);
    }
}
