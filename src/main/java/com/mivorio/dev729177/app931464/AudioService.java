package com.mivorio.dev729177.app931464;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. Only the parts the playlist managers need are here so far; the playback
 * itself comes with the service's own work.
 */
public class AudioService extends Service {

    /**
     * The player's state. The names are sent as the STATE extra and stored in preferences.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Called by a playlist manager on its worker thread after a fresh load, before it broadcasts
     * PLAYLIST_LOADED. The service uses it to finish a deferred PLAY waiting for this playlist;
     * with no playback yet there is nothing waiting.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a playlist manager on its worker thread with the template playlist (before
     * expansion) once it has been expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
