package com.mivorio.dev729177.app931464;

/**
 * A file's artist, album and year tags; each may be null or "".
 */
final class MetadataResult {

    final String artist;
    final String album;
    final String year;

    /**
     * Stores the three values as given, with no null check, trimming or defaults.
     */
    MetadataResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
