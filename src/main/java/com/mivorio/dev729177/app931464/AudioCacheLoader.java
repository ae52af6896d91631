/*
 * Handles each load request on the IntentService worker thread, one at a time. It opens the named
 * private file, reads it into a fresh map sized by the service default, and answers with a local
 * broadcast whose action names the outcome. The broadcast carries the file name back and echoes
 * the request's merge-and-delete flag, false when absent, so the receiver can match the reply to
 * its request and decide what to do with the registered map.
 */
package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * AudioCacheLoader reads the app-private cache file of a name into a new cache map, registers
 * the map under that name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app931464.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev729177.app931464.extra.MERGE_AND_DELETE";

    private static final String ACTION_BROADCAST = "com.mivorio.dev729177.app931464.AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = ACTION_BROADCAST + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = ACTION_BROADCAST + "FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A fresh map is made for each request with no delete listener, so entries trimmed over
        // capacity while reading delete their files without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            cache.readFrom(in);
            // registered before LOADED is sent: the service takes the map from the registry
            AudioCacheService.registerCache(filename, cache);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
