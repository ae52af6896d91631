/*
 * Takes the map that AudioCacheService has registered under the requested file name and writes it
 * with writeTo into the app-private file of that name, replacing any earlier contents. It tells
 * listeners the outcome by a local broadcast carrying the file name. Requests run one at a time on
 * the IntentService worker thread. Each start first puts the service in the foreground with the
 * shared cache notification, which AudioCacheUpdater also uses.
 */
package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AudioCacheSaver writes the cache map registered under a file name to the app-private file of
 * that name and reports SAVED, CANCELLED (no map registered) or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.extra.FILENAME";

    private static final String ACTION_BROADCAST = "com.mivorio.dev729177.app931464.AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = ACTION_BROADCAST + "SAVED";
    private static final String BROADCAST_CANCELLED = ACTION_BROADCAST + "CANCELLED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started in the foreground, on the cache's channel.
     */
    static Notification buildNotification(Context context) {
        // Built on the audio_cache channel id with only a category and a system save icon, and no
        // title or text.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service: go foreground at once
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        // The superclass call queues the intent for onHandleIntent; without it the request would
        // never be handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        // With no map registered, the file is left untouched and the request is reported as
        // CANCELLED.
        if (cache == null) {
            result = BROADCAST_CANCELLED;
        } else {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        // Unlike the loader's reply, this broadcast carries only the file name.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
