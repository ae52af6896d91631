package com.mivorio.dev729177.app931464;

import android.net.Uri;

/**
 * Contract of RSSFeedProvider: its authority and the URIs of its two tables.
 */
public final class RSSFeed {

    public static final String AUTHORITY = "com.mivorio.dev729177.app931464.provider.RSSFeed";

    private RSSFeed() {
    }

    /**
     * The feeds: _id, title, link (the feed's address) and last_update. Append /id for one.
     */
    public static final class RSSFeedChannel {
        /**
         * Both tables share one authority; the path, /channels or /entries, picks the table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * The items of all feeds, newest first. Append /id for one; its thumbnail file opens through
     * openFile.
     */
    public static final class RSSFeedEntry {
        /**
         * ContentUris.withAppendedId(CONTENT_URI, 5) gives .../entries/5, one entry.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
