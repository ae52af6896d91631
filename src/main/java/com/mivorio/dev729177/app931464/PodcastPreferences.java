package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default preferences.
 */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The preferred player kind; STREAM until the user has chosen another.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored string that names no PlayerType, so
        // a constant's name must not change once it has been saved.
        return PlayerType.valueOf(name);
    }
}
