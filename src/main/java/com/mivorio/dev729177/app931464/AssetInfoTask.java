/*
 * Runs a MediaMetadataRetriever over an asset descriptor on a background thread. It then hands the
 * tags to the callback on the main thread, or null when the data is not readable media.
 */
package com.mivorio.dev729177.app931464;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset, then closes its descriptor.
 */
final class AssetInfoTask extends AsyncWorker<AssetFileDescriptor, MetadataResult> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read. This task owns it and closes it in the finally block,
        // whatever the outcome.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length keep reading to this asset's bytes, since an asset
            // descriptor can cover part of a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Not a readable media file.
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        callback.onMetadata(result);
    }
}
