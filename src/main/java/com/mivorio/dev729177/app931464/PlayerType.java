package com.mivorio.dev729177.app931464;

/**
 * The kind of player the user prefers (see PodcastPreferences).
 */
public enum PlayerType {
    /**
     * The sole constant, so any non-null PlayerType is STREAM.
     */
    STREAM
}
