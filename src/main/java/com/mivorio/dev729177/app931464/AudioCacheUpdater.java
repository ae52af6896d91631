package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AudioCacheUpdater records a finished download in a cache file that is not the service's
 * current one: it marks the key downloaded in that file's map (the registered one, else the one
 * read from the file), writes the file and reports SAVED or ERROR with the request's extras.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev729177.app931464.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev729177.app931464.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev729177.app931464.extra.PATH";

    private static final String ACTION_BROADCAST = "com.mivorio.dev729177.app931464.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = ACTION_BROADCAST + "SAVED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started as a foreground service: go foreground at once
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // The registered map is preferred, so that the live map and the file agree after this
            // write.
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                // A map built here is not registered, so the change reaches only the file.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: it starts with this entry
                }
            }
            // Each setter adds the key when it is missing. In a full map that drops the oldest
            // entry and deletes its downloaded file.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only the name is stored, and getPath joins it to the download directory. The path
            // must therefore lie in that directory.
            cache.setPath(key, new File(path).getName());
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get the file name, key and path
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
