package com.mivorio.dev729177.app931464;

/**
 * One entry of the audio cache: the state of a URL, whether its file is downloaded, the file's
 * name in the download directory, the stored play position and flags.
 */
public class CacheItem {

    /**
     * The state of a cache entry: download states set by the cache service, play states set by
     * the screens.
     */
    public enum CacheState {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The item for an unknown URL.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new item starts as NONE, the same state as the item for an unknown URL.
     */
    public CacheState state = CacheState.NONE;
    /**
     * True if the downloaded file is usable.
     */
    public boolean downloaded;
    /**
     * Bare file name inside the download directory, "" when none.
     */
    public String fileName = "";
    public int position;
    public int flags;

    CacheItem() {
    }

    /**
     * A copy of another item.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        // Strings cannot change, so sharing the name keeps the copy independent of the original.
        fileName = other.fileName;
        position = other.position;
        flags = other.flags;
    }

    /**
     * @return The one item that stands for an unknown URL.
     */
    static CacheItem empty() {
        // Every call returns the same instance, so its public fields are shared by all callers.
        return EMPTY;
    }
}
