/*
 * Each Intent is handled in turn on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras, opens the sound and picks the target folder and file name from the
 * type and item. It then stores the sound through the media store, in one of two ways depending on
 * the Android version, and sets the stored copy as the default. Any IOException or
 * RuntimeException replaces the success Intent with an error Intent, so exactly one broadcast goes
 * out per request.
 */
package com.mivorio.dev729177.app931464;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SetRingtoneService copies a track (an asset or a downloaded file) to the public ringtone,
 * notification or alarm folder of external storage, adds the copy to the media store and makes it
 * the default sound of that type. It reports RINGTONE_SET, or ERROR with the reason, through a
 * local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action begins with this prefix, so the names are scoped to this
     * service.
     */
    private static final String PREFIX = "com.mivorio.dev729177.app931464.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The success Intent is assumed first and swapped in the catch block below.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A live stream is rejected with an IOException so it takes the same error broadcast
            // path as any failure.
            if (item.type.isLiveStream()) throw new IOException(getString(R.string.set_ringtone_live_stream));
            // An asset is opened under the folder when one is given, for example folder "sounds"
            // and uri "bell.mp3" give "sounds/bell.mp3". Any other item is fetched from its URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream()) {
                // Any type other than notification or alarm goes to the ringtone folder.
                String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES;
                String name = Uri.parse(item.uri).getLastPathSegment();
                int dot = name != null ? name.lastIndexOf('.') : -1;
                // Characters other than word characters, spaces, dots and hyphens become
                // underscores, and the extension of the URI's last segment is kept. For example,
                // "Morning: Bell!" from ".../bell.mp3" gives "Morning_ Bell_.mp3", and a segment
                // with no dot gives no extension.
                name = item.title.replaceAll("[^\\w .-]", "_") + (dot >= 0 ? name.substring(dot) : "");

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uri;
                // On Q and later the row is inserted first and the sound is written through its
                // URI. Below Q the file is written first and then registered by its path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the public folder, and the sound is copied
                    // into it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("The media store did not take " + name);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
                    File file = new File(dir, name);
                    // FileOutputStream replaces any earlier file with the same name.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("The media store did not take " + file);
                }
                // The new media store URI becomes the default sound of the requested type.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (IOException | RuntimeException e) {
            // The message is e.toString(), so it holds the exception class as well as its message.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the sound to its new place and closes that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The output is closed even when a read or write fails, while the input is closed by the
        // caller's try block.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                target.write(buffer, 0, count);
            }
        }
    }
}
