/*
 * Drives the feed content provider through the application's ContentResolver under Robolectric. It
 * covers insert, query, update and delete on channels and entries, how a repeated insert finds an
 * existing row, and which changes reach registered observers. It also covers thumbnail files
 * opened through entry URIs and the trimming that happens when a provider is set up again. The
 * helpers build ContentValues from key and value pairs, add a channel, read one column of a
 * query's first row, count rows and record notified URIs. Each test works on the rows it inserts
 * itself.
 */
package com.mivorio.dev729177.app931464;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedProviderTest {

    private static final Uri CHANNELS = RSSFeed.RSSFeedChannel.CONTENT_URI;
    private static final Uri ENTRIES = RSSFeed.RSSFeedEntry.CONTENT_URI;
    private static final String T_PNG = "http://i.example.com/t.png";
    private static final String D1 = "2019-06-01 00:00:00";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Long) {
                values.put((String) pairs[i], (Long) pairs[i + 1]);
            } else if (pairs[i + 1] instanceof Boolean) {
                values.put((String) pairs[i], (Boolean) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }

    private long channel(String title) {
        return ContentUris.parseId(resolver.insert(CHANNELS, values("title", title, "link", "http://" + title + ".example.com/")));
    }

    /**
     * Asserts that the query returned a row and reads the column as text, so integer and boolean
     * columns compare as "0" or "1". For an item URI the first row is that item.
     */
    private String column(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Records the URIs changes are told for, under entries and channels. */
    private List<Uri> observe() {
        final List<Uri> told = new ArrayList<>();
        // With no handler, onChange runs on the thread that dispatches the change, so the list
        // fills without running a looper.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        };
        // Passing true for descendants means item URIs such as .../entries/5 are recorded along
        // with the roots.
        resolver.registerContentObserver(ENTRIES, true, observer);
        resolver.registerContentObserver(CHANNELS, true, observer);
        return told;
    }

    @Test
    public void channelsInsertQueryUpdateDelete() {
        List<Uri> told = observe();
        Uri uri = resolver.insert(CHANNELS, values("title", "News", "link", "http://n.example.com/"));
        // A new channel gives exactly one notification, carrying the new row's URI rather than the
        // table URI.
        assertEquals(Arrays.asList(uri), told);
        // Same title and link: the same row, nothing told.
        assertEquals(uri, resolver.insert(CHANNELS, values("title", "News", "link", "http://n.example.com/")));
        assertEquals(1, told.size());
        // The title is taken by another feed.
        try {
            // Same title with a different link and no row for that link: the provider refuses with
            // IllegalStateException rather than returning a URI.
            resolver.insert(CHANNELS, values("title", "News", "link", "http://other.example.com/"));
            fail();
        } catch (IllegalStateException expected) {
        }
        // A renamed feed: its link finds its row.
        assertEquals(uri, resolver.insert(CHANNELS, values("title", "News 2", "link", "http://n.example.com/")));
        try (Cursor c = resolver.query(CHANNELS, null, null, null, null)) {
            // A channel row exposes four columns.
            assertEquals(4, c.getColumnCount());
        }
        // last_update is stored as an empty string when the insert does not give it, not as null.
        assertEquals("", column(uri, "last_update"));
        assertEquals(1, resolver.update(uri, values("last_update", "2019-06-04 10:00:00"), null, null));
        assertEquals("2019-06-04 10:00:00", column(uri, "last_update"));
        // The id restricts the caller's selection, ORs included.
        channel("other");
        assertEquals(1, resolver.update(uri, values("last_update", "x"), "title=? OR 1", new String[] {"none"}));
        assertEquals(1, resolver.delete(uri, "title=? OR 1", new String[] {"none"}));
        assertEquals(1, count(CHANNELS));
        assertEquals("vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel", resolver.getType(CHANNELS));
        assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.channel", resolver.getType(uri));
        try {
            // An insert aimed at an item URI is rejected with IllegalArgumentException.
            resolver.insert(uri, values("title", "y"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void entriesInsertQueryUpdateDelete() {
        long news = channel("news");
        long other = channel("other");
        Uri first = resolver.insert(ENTRIES, values("channel_id", news, "title", "A", "pubdate", D1));
        Uri second = resolver.insert(ENTRIES, values("channel_id", news, "title", "B", "pubdate", "2019-06-02 00:00:00"));
        resolver.insert(ENTRIES, values("channel_id", other, "title", "C"));
        // The entrieslist/<channel id> path lists one channel's entries, so C, which belongs to
        // "other", is left out.
        try (Cursor c = resolver.query(Uri.parse("content://" + RSSFeed.AUTHORITY + "/entrieslist/" + news), null, null, null, null)) {
            assertEquals(2, c.getCount());
            // An entry row exposes sixteen columns.
            assertEquals(16, c.getColumnCount());
            c.moveToFirst();
            // Newest first.
            assertEquals("B", c.getString(c.getColumnIndexOrThrow("title")));
        }
        // New entries start unread, and description defaults to an empty string.
        assertEquals("0", column(first, "has_been_read"));
        assertEquals("", column(first, "description"));
        assertEquals(1, resolver.update(first, values("has_been_read", true), null, null));
        assertEquals("1", column(first, "has_been_read"));
        assertEquals("vnd.android.cursor.item/vnd.mivorio.rssfeed.entry", resolver.getType(second));
        // A delete on the table URI with a channel selection removes both "news" entries and
        // leaves C.
        assertEquals(2, resolver.delete(ENTRIES, "channel_id=?", new String[] {String.valueOf(news)}));
        assertEquals(1, count(ENTRIES));
    }

    @Test
    public void entryWithoutChannelGoesToChannelZeroAndFailedInsertGivesNull() {
        // With no channel_id the entry is stored under channel 0.
        assertEquals("0", column(resolver.insert(ENTRIES, values("title", "loose")), "channel_id"));
        // An unknown column makes the insert fail, and the provider returns null instead of
        // throwing; the count of 1 shows nothing was stored.
        assertNull(resolver.insert(ENTRIES, values("channel_id", 1L, "title", "A", "no_such_column", "x")));
        assertEquals(1, count(ENTRIES));
        ContentValues integer = values("title", "int");
        integer.put("channel_id", 7);
        // An Integer channel id is accepted just like a Long.
        assertEquals("7", column(resolver.insert(ENTRIES, integer), "channel_id"));
    }

    @Test
    public void entriesAreMatchedByGuidElseByTitleThumbAndDate() {
        long news = channel("news");
        Uri byGuid = resolver.insert(ENTRIES, values("channel_id", news, "guid", "g", "title", "A", "pubdate", D1));
        // Same guid, title and channel finds the first row, and the newer pubdate replaces the
        // stored one.
        assertEquals(byGuid, resolver.insert(ENTRIES, values("channel_id", news, "guid", "g", "title", "A", "pubdate", "2019-06-09 00:00:00")));
        assertEquals("2019-06-09 00:00:00", column(byGuid, "pubdate"));
        // The same guid under another title is another entry, and so is the same entry in another channel.
        assertNotEquals(byGuid, resolver.insert(ENTRIES, values("channel_id", news, "guid", "g", "title", "B")));
        assertNotEquals(byGuid, resolver.insert(ENTRIES, values("channel_id", channel("other"), "guid", "g", "title", "A")));

        Uri byTitle = resolver.insert(ENTRIES, values("channel_id", news, "title", "T", "thumb", T_PNG, "pubdate", D1));
        assertEquals(byTitle, resolver.insert(ENTRIES, values("channel_id", news, "title", "T", "thumb", T_PNG, "pubdate", D1)));
        assertNotEquals(byTitle, resolver.insert(ENTRIES, values("channel_id", news, "title", "T", "thumb", T_PNG, "pubdate", "2019-06-02 00:00:00")));
        // Undated: any date matches.
        assertEquals(byTitle, resolver.insert(ENTRIES, values("channel_id", news, "title", "T", "thumb", T_PNG, "has_date", false)));
        // Five rows: byGuid, guid g with title B, guid g in "other", byTitle, and the copy dated
        // 2019-06-02; the other three inserts found existing rows.
        assertEquals(5, count(ENTRIES));
    }

    @Test
    public void changedEntryIsRewrittenAndToldOnlyForMajorColumns() {
        long news = channel("news");
        ContentValues item = values("channel_id", news, "title", "A", "pubdate", D1, "last_update", D1, "description", "d");
        Uri uri = resolver.insert(ENTRIES, item);
        // The entry is marked read before observing, so each later insert shows whether the
        // rewrite reset that mark.
        resolver.update(uri, values("has_been_read", true), null, null);
        List<Uri> told = observe();
        // Unchanged: the read mark stays, nothing is told.
        assertEquals(uri, resolver.insert(ENTRIES, item));
        assertEquals("1", column(uri, "has_been_read"));
        // A minor column: rewritten (which clears the read mark) but not told.
        item.put("description", "e");
        resolver.insert(ENTRIES, item);
        assertEquals("e", column(uri, "description"));
        assertEquals("0", column(uri, "has_been_read"));
        assertTrue(told.isEmpty());
        // thumb and media_link both change here, and the insert is told once for the entry's item
        // URI.
        item.put("thumb", "");
        item.put("media_link", "http://m.example.com/a.mp3");
        resolver.insert(ENTRIES, item);
        assertEquals(Arrays.asList(uri), told);
        // With "updated" the row is always rewritten, and told when it differs.
        item.put("updated", "u1");
        resolver.insert(ENTRIES, item);
        resolver.insert(ENTRIES, item);
        assertEquals(Arrays.asList(uri, uri), told);
    }

    @Test
    public void bulkInsertTellsAfterCommit() {
        long news = channel("news");
        final List<Integer> seen = new ArrayList<>();
        // onChange counts the entries each time it is called, which shows how many rows were
        // committed when each notification went out.
        resolver.registerContentObserver(ENTRIES, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                seen.add(count(ENTRIES));
            }
        });
        assertEquals(3, resolver.bulkInsert(ENTRIES, new ContentValues[] {
                values("channel_id", news, "title", "A"), values("channel_id", news, "title", "B"),
                values("channel_id", news, "title", "C")}));
        // Three notifications, and each already sees all three rows, so none is sent before the
        // whole batch is stored.
        assertEquals(Arrays.asList(3, 3, 3), seen);
    }

    @Test
    public void thumbnailFileOpensThroughEntryUri() throws Exception {
        long news = channel("news");
        Uri withThumb = resolver.insert(ENTRIES, values("channel_id", news, "title", "A", "thumb", "http://i.example.com/a.png"));
        // An entry with a thumb gets a file path in _data that ends in thumb_<id>.bmp.
        assertTrue(column(withThumb, "_data").endsWith("thumb_" + ContentUris.parseId(withThumb) + ".bmp"));
        // Three bytes are written through the entry URI. Reading them into a four-byte buffer
        // returns 3 and leaves the last byte 0, so the file holds exactly what was written.
        try (OutputStream out = resolver.openOutputStream(withThumb)) {
            out.write(new byte[] {1, 2, 3});
        }
        try (InputStream in = resolver.openInputStream(withThumb)) {
            byte[] read = new byte[4];
            assertEquals(3, in.read(read));
            assertArrayEquals(new byte[] {1, 2, 3, 0}, read);
        }
        Uri without = resolver.insert(ENTRIES, values("channel_id", news, "title", "B"));
        // Without a thumb, _data is empty and opening the entry fails with FileNotFoundException.
        assertEquals("", column(without, "_data"));
        try {
            resolver.openInputStream(without);
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // The table URI has no file of its own and is refused with IllegalArgumentException.
            resolver.openInputStream(ENTRIES);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void thumbnailGetsAFileWithoutExternalStorage() {
        long news = channel("news");
        // Without external storage getExternalCacheDir() is null.
        new RSSFeedProvider.DatabaseHelper(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        }).close();
        Uri uri = resolver.insert(ENTRIES, values("channel_id", news, "title", "A", "thumb", T_PNG));
        assertTrue(column(uri, "_data").endsWith("thumb_" + ContentUris.parseId(uri) + ".bmp"));
    }

    @Test
    public void newHelperTrimsChannelsPastTwoHundredToNewestHundred() throws Exception {
        long news = channel("news");
        long small = channel("small");
        ContentValues[] items = new ContentValues[201];
        for (int i = 0; i < items.length; i++) {
            // Entry i is dated i seconds past midnight, written as minutes and seconds: i = 200
            // gives 00:03:20. That makes t0 the oldest entry and t200 the newest.
            items[i] = values("channel_id", news, "title", "t" + i, "pubdate", String.format("2019-06-01 00:%02d:%02d", i / 60, i % 60));
        }
        // Only the oldest and the newest entries get thumbs, so one file should be deleted by the
        // trim and the other kept.
        items[0].put("thumb", "http://i.example.com/old.png");
        items[200].put("thumb", "http://i.example.com/new.png");
        resolver.bulkInsert(ENTRIES, items);
        resolver.insert(ENTRIES, values("channel_id", small, "title", "s"));
        List<File> files = new ArrayList<>();
        for (String title : new String[] {"t0", "t200"}) {
            try (Cursor c = resolver.query(ENTRIES, null, "title=?", new String[] {title}, null)) {
                c.moveToFirst();
                files.add(new File(c.getString(c.getColumnIndexOrThrow("_data"))));
                // Writing a byte through each entry URI creates the thumb file on disk, so its
                // existence can be checked after the trim.
                try (OutputStream out = resolver.openOutputStream(ContentUris.withAppendedId(ENTRIES, c.getLong(c.getColumnIndexOrThrow("_id"))))) {
                    out.write(1);
                }
            }
        }

        // Setting up the provider again triggers the trim. The "news" channel has 201 entries,
        // more than 200, so it is cut to its newest 100, t101 to t200. Newest first means t101 is
        // the last row.
        Robolectric.setupContentProvider(RSSFeedProvider.class);

        try (Cursor c = resolver.query(ENTRIES, null, "channel_id=?", new String[] {String.valueOf(news)}, null)) {
            assertEquals(100, c.getCount());
            c.moveToLast();
            assertEquals("t101", c.getString(c.getColumnIndexOrThrow("title")));
        }
        // 100 "news" entries plus the single "small" entry, which the trim leaves alone.
        assertEquals(101, count(ENTRIES));
        // The dropped t0 row's thumb file is gone, while the kept t200 file remains.
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
    }
}
