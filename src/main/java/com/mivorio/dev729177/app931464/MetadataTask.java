package com.mivorio.dev729177.app931464;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track given by its URI (a network URL or a file).
 */
final class MetadataTask extends AsyncWorker<String, MetadataResult> {

    private final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read. Any further arguments are ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The source could not be opened or read.
            return null;
        } finally {
            // Runs on success and on failure alike, including after a failed open.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // A null result is passed on as well, so the callback must accept null.
        callback.onMetadata(result);
    }

    static MetadataResult readTags(MediaMetadataRetriever retriever) {
        return new MetadataResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Swallows any error from release() so that it never replaces the result or the caught error
     * of doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
