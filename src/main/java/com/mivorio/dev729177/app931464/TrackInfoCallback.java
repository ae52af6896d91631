package com.mivorio.dev729177.app931464;

/**
 * Receives the tags of a file lookup (AssetInfoTask, MetadataTask) on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param result The tags, or null when the file could not be read.
     */
    void onMetadata(MetadataResult result);
}
