package com.mivorio.dev729177.app931464;

/**
 * A live stream's status as its server reports it.
 */
final class TrackMetadata {

    /**
     * The one instance empty() returns. Another all-zero TrackMetadata would not be taken as "no
     * status" by callers comparing with ==.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    /**
     * The argument order differs from the order of the status page's fields; StreamInfoTask.parse
     * maps one to the other.
     */
    TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return The one shared "no status" value; callers compare with ==.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The song now playing, "" when there is none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
