/*
 * Serves RSS channels and their entries from a SQLite database through content URIs, turning each
 * URI into a code that picks the table, the row filter, the default order and the allowed columns.
 * Inserting a channel reuses any row with the same link. Inserting an entry first looks for a
 * stored row by guid and then by title and thumbnail; a match is updated in place instead of
 * duplicated, and observers are told only about some kinds of change. The nested helper creates
 * and upgrades the two tables and, whenever it is constructed, trims large channels and deletes
 * the files of the removed entries. Each entry's thumbnail path is kept in its _data column under
 * a static cache directory, and openFile reads that path for a single entry.
 */
package com.mivorio.dev729177.app931464;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ResultOfMethodCallIgnored","UnusedAssignment"})
public class RSSFeedProvider extends SQLiteContentProvider
{

    // Maps each accepted URI path to one of the integer codes below. A '#' segment matches only
    // digits, so the id that query, doUpdate and doDelete read from path segment 1 and splice into
    // SQL is always a number.
    private static final UriMatcher uriMatcher;
    // Identity maps from requested column to table column. Once set on the query builder, a
    // projection may name only these keys.
    private static HashMap<String, String> channelProjection;
    private static HashMap<String, String> entryProjection;
    private DatabaseHelper helper;
    // Static so that the static helper code and doInsert can build thumbnail paths; it stays null
    // until the first DatabaseHelper is constructed.
    private static File cacheDir;
    
    // Codes returned by uriMatcher. ENTRY_LIST_BY_CHANNEL is handled only by query and getType, so
    // per-channel entry lists are read-only.
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int CHANNEL_ICON = 7;
    private static final int ENTRY_ID = 4;
    private static final int ENTRY_LIST_BY_CHANNEL = 5;
    private static final int ENTRY_LIST = 3;	

    public static final String TABLE_CHANNEL = "rssfeed_channel";
    public static final String TABLE_ENTRY = "rssfeed_entry";
    public static final String DATABASE_NAME = "rssfeed.db";
    // Each schema step adds one entry column in onUpgrade, and VERSION_CURRENT is the version
    // handed to SQLiteOpenHelper.
    public static final int VERSION_ERROR = 1;
    public static final int VERSION_WITH_MEDIA = 2;
    public static final int VERSION_WITH_GUID = 3;
    public static final int VERSION_WITH_LAST_UPDATE = 4;
    public static final int VERSION_CURRENT = VERSION_WITH_LAST_UPDATE;	

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // An id path addresses one row by _id: channels/7 is channel 7. entrieslist/# takes a
        // channel id and lists that channel's entries.
        uriMatcher.addURI(RSSFeed.AUTHORITY, "channels", CHANNELS);
        uriMatcher.addURI(RSSFeed.AUTHORITY, "channels/#", CHANNEL_ID);
        uriMatcher.addURI(RSSFeed.AUTHORITY, "channels/#/icon", CHANNEL_ICON);
        uriMatcher.addURI(RSSFeed.AUTHORITY, "entries", ENTRY_LIST);
        uriMatcher.addURI(RSSFeed.AUTHORITY, "entries/#", ENTRY_ID);        
        uriMatcher.addURI(RSSFeed.AUTHORITY, "entrieslist/#", ENTRY_LIST_BY_CHANNEL);

        channelProjection = new HashMap<String, String>();
        channelProjection.put("_id", "_id");
        channelProjection.put("title", "title");
        channelProjection.put("last_update", "last_update");
        channelProjection.put("link", "link");

        entryProjection = new HashMap<String, String>();
        entryProjection.put("_id", "_id");
        entryProjection.put("channel_id", "channel_id");
        entryProjection.put("title", "title");
        entryProjection.put("description", "description");
        entryProjection.put("summary", "summary");
        entryProjection.put("content", "content");
        entryProjection.put("guid", "guid");
        entryProjection.put("link", "link");
        entryProjection.put("pubdate", "pubdate");
        entryProjection.put("updated", "updated");
        entryProjection.put("author", "author");
        entryProjection.put("thumb", "thumb");
        entryProjection.put("has_been_read", "has_been_read");
        entryProjection.put("last_update", "last_update");
        entryProjection.put("media_link", "media_link");
        entryProjection.put("_data", "_data");
    }

    // Returns the _id (column 0 of the channel table) of the row whose link equals channelUrl, or
    // null when there is none; the match uses only the link.
    private static Long findChannelId(SQLiteDatabase db, String channelTitle, String channelUrl)
    {
        Long channelId = null;
        Cursor cursor = null;

        try
        {
            // Find the channel using its link, which is unique: a renamed feed keeps its row
            cursor = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL + " WHERE link=?",
                    new String[]
                    { channelUrl });
            if (cursor.moveToFirst())
            {
                channelId = cursor.getLong(0);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return channelId;
    }

    // Looks up an entry of the given channel by guid, narrowed by title when one is given. Returns
    // the row's columns as strings keyed by column name, or null when nothing matches. A null or
    // empty guid returns null without a query, which sends doInsert on to the title-and-thumbnail
    // lookup.
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
    {
        Map<String, String> entryMap = null;
        Cursor cursor = null;

        if (guid != null && guid.length() > 0)
        {
            try
            {
                ArrayList<String> args = new ArrayList<String>();
                args.add(guid);
                args.add(Long.toString(channelId));

                String selection = "SELECT * FROM " + TABLE_ENTRY + " WHERE guid=? AND channel_id=?";
                if (title != null)
                {
                    selection += " AND title=?";
                    args.add(title);
                }

                cursor = db.rawQuery(selection, args.toArray(new String[args.size()]));
                if (cursor.moveToFirst())
                {
                    // Column 0 is _id in the schema built by onCreate. The loop copies every other
                    // column, and a SQL NULL becomes a null map value.
                    Long id = cursor.getLong(0);
                    entryMap = new HashMap<String, String>();
                    entryMap.put("_id", Long.toString(id));
                    entryMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                    for (int i=1; i<cursor.getColumnCount(); ++i) {
                        entryMap.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return entryMap;
    }

    // Fallback lookup used when the guid lookup finds nothing: same title, channel and thumb, plus
    // the same pubdate unless pubDate is null. Returns the row as a column-to-string map built the
    // same way as findEntryByGuid, or null.
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        Map<String, String> entryMap = null;

        Cursor cursor = null;
        try {
            ArrayList<String> args = new ArrayList<String>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);

            String selection = "SELECT * FROM " + TABLE_ENTRY + " WHERE title=? AND channel_id=? AND thumb=?";
            // doInsert passes null here when the caller set has_date to false, so undated items
            // match on title and thumbnail alone.
            if (pubDate != null) {
                selection += " AND pubdate=?";
                args.add(pubDate);
            }

            cursor = db.rawQuery(selection, args.toArray(new String[args.size()]));
            if (cursor.moveToFirst()) {
                Long id = cursor.getLong(0);
                entryMap = new HashMap<String, String>();
                entryMap.put("_id", Long.toString(id));
                entryMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i=1; i<cursor.getColumnCount(); ++i) {
                    entryMap.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entryMap;
    }

    // Reports whether any listed column differs between the stored row and the new values, and
    // stops at the first difference. Two nulls count as equal and a single null counts as a
    // change; otherwise equals decides. Stored values are strings, so a new value matches only an
    // equal String. Example: stored title "A" and pubdate "x" against new "A" and "y" returns true
    // at pubdate.
    private static boolean hasChanges(Map<String, String> existingMap, ContentValues newValues, List<String> columns) {
        boolean hasChanged = false;
        for (String column : columns) {
            Object oldObj = existingMap.get(column);
            Object newObj = newValues.get(column);
            if (oldObj != null && newObj != null) {
                hasChanged = !oldObj.equals(newObj);
            } else {
                hasChanged = oldObj != newObj;
            }
            if (hasChanged) {
                break;
            }
        }

        return hasChanged;
    }

    // Returned by createDatabaseHelper. Its constructor already opens the writable database, so
    // onCreate or onUpgrade runs during construction.
    static final class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, VERSION_CURRENT);
            // cacheDir is a static field, so the most recently built helper decides the thumbnail
            // directory for all instances.
            // Without external storage the app's internal cache holds the thumbnails.
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null)
            {
                cacheDir = context.getCacheDir();
            }
            // cacheDir has to be set before this call, because opening the database here can run
            // onUpgrade, and its drop-and-recreate path lists cacheDir.
            trimEntries();
        }

        /**
         * Deletes every name listed directly in cacheDir, not only thumbnail files.
         */
        private static void deleteCachedThumbs()
        {
            if (cacheDir.isDirectory())
            {
                String[] files = cacheDir.list();
                for (int i = 0; i < files.length; i++)
                {
                    File del = new File(cacheDir, files[i]);
                    del.delete();
                }
            }
        }

        // Feeds holding more than 200 entries are cut back to their newest 100,
        // together with the cached thumbnail files of the removed entries
        private void trimEntries()
        {
            SQLiteDatabase db = getWritableDatabase();

            Cursor result = null;
            Cursor channels = db.rawQuery("SELECT * FROM " + TABLE_CHANNEL, null);
            if (channels != null)
            {
                if (channels.moveToFirst())
                {
                    do
                    {
                        long channelId = channels.getLong(0);
                        // channelId is a long read from the row, so concatenating it puts only
                        // digits into the SQL.
                        String query = "SELECT COUNT(*) FROM " + TABLE_ENTRY + " WHERE channel_id=" + channelId;
                        SQLiteStatement count = db.compileStatement(query);
                        long entryCount = count.simpleQueryForLong();
                        count.close();
                        // Example: a channel with 250 entries is over 200, so the 150 rows after
                        // its newest 100 are removed; a channel with 180 is left alone. pubdate is
                        // TEXT, so "newest" means greatest in string order.
                        if (entryCount > 200L)
                        {
                            // In SQLite, LIMIT -1 means no limit, so OFFSET 100 selects every row
                            // after the first 100. The files are deleted first because their paths
                            // are read from the rows that the DELETE then removes with the same
                            // subquery.
                            query = "SELECT * FROM " + TABLE_ENTRY + " WHERE _id in( " + "SELECT _id FROM " + TABLE_ENTRY + " WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET "
                                    + 100 + ")";
                            result = db.rawQuery(query, null);
                            if (result.moveToFirst())
                            {
                                do
                                {
                                    // A table without a _data column gives -1 and no file is
                                    // touched. An empty or stale path names no existing file and
                                    // is skipped.
                                    int ic = result.getColumnIndex("_data");
                                    if (ic != -1)
                                    {
                                        String filepath = result.getString(ic);
                                        File file = new File(filepath);
                                        if (file.exists())
                                        {
                                            file.delete();
                                        }
                                    }
                                } while (result.moveToNext());
                            }
                            result.close();
                            query = "DELETE FROM " + TABLE_ENTRY + " WHERE _id in( " + "SELECT _id FROM " + TABLE_ENTRY + " WHERE channel_id="
                                    + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET " + 100 + ")";
                            db.execSQL(query);
                        }
                    } while (channels.moveToNext());
                }
            }

            if (channels != null)
            {
                channels.close();
            }

            if (result != null)
            {
                result.close();
            }
        }

        /**
         * Creates both tables. _id comes first, which the lookups rely on when they read column 0.
         * Entries point to channels only through channel_id, with no foreign key. Channel title
         * and link are each UNIQUE, so a new link under an existing title makes db.insert in
         * doInsert return -1.
         */
        @Override
        public final void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + TABLE_CHANNEL + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT UNIQUE,"
                    + "link TEXT UNIQUE,"
                    + "last_update TEXT"
                    + ");");

            db.execSQL("CREATE TABLE " + TABLE_ENTRY + " (" 
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "channel_id INTEGER," 
                    + "title TEXT," 
                    + "description TEXT,"
                    + "summary TEXT," 
                    + "content TEXT," 
                    + "link TEXT,"
                    + "pubdate TEXT," 
                    + "updated TEXT," 
                    + "author TEXT," 
                    + "thumb TEXT," 
                    + "has_been_read boolean,"
                    + "media_link TEXT,"
                    + "guid TEXT," 
                    + "last_update TEXT,"
                    + "_data TEXT" 
                    + ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            assert(newVersion == VERSION_CURRENT);
            // check if old version is supported if not delete and recreate
            // if supports just perform schema update
            if( newVersion == VERSION_CURRENT && oldVersion > 0 && oldVersion <= VERSION_CURRENT) 
            {
            	// The cases have no break, so each old version runs every later step: version 1
            	// adds media_link, guid and last_update, version 3 adds only last_update, and
            	// version 4 changes nothing. A column that already exists raises SQLException,
            	// which is ignored.
            	switch(oldVersion){

            		case VERSION_ERROR :
            			try				
                        {
                    		db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN media_link TEXT");
                        }
                        catch (SQLException e)
                        {
                            // An exception will be thrown if the columns already exist, and we can just ignore it        	
                        }
            		case  VERSION_WITH_MEDIA:	

            			try        	
            			{
                    		db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN guid TEXT"); 
                        }
                        catch (SQLException e)	
                        {
                            // An exception will be thrown if the columns already exist, and we can just ignore it        
                        }
            		case VERSION_WITH_GUID:
            			
            			try        	
            			{
                    		db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN last_update TEXT"); 
                        }
                        catch (SQLException e)	
                        {
                            // An exception will be thrown if the columns already exist, and we can just ignore it        
                        }
            		case VERSION_WITH_LAST_UPDATE:
            		default:
            			
            	}
            }
            else 
            {
            	// Any other old version, such as 0, loses both tables and every cached file before
            	// the schema is rebuilt at the current version.
            	db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
	            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
	            deleteCachedThumbs();
	            onCreate(db);
            }
           
        }

    }

    // ------------------------------------------------------------------------

	@Override
    public final SQLiteOpenHelper createDatabaseHelper(Context context)
    {
        // The helper is cached per provider instance, so repeated calls return the same helper and
        // the constructor's trimming runs once per instance.
        if (helper == null)
        {
            helper = new DatabaseHelper(context);
        }

        return helper;
    }

    // has_date is a control flag, not a column. It defaults to true, is removed from a copy of the
    // values (the caller's ContentValues is left unchanged), and only decides whether pubdate is
    // part of the fallback entry match.
    @Override
    public final Uri doInsert(Uri uri, ContentValues values)
    {
        Boolean hasDate = values != null ? values.getAsBoolean("has_date") : null;
        if (hasDate == null)
        {
            hasDate = true;
        }
        ContentValues initialValues;
        if (values != null)
        {
            initialValues = new ContentValues(values);
        }
        else
        {
            initialValues = new ContentValues();
        }

        if (initialValues.containsKey("has_date"))
        {
            initialValues.remove("has_date");
        }

        long rowId = -1;
        Uri insertedUri;

        switch (uriMatcher.match(uri))
        {
            case CHANNELS:
                // A missing channel title becomes the system "untitled" string; a missing link or
                // last_update becomes empty.
                if (!initialValues.containsKey("title"))
                {
                    initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!initialValues.containsKey("link"))
                {
                    initialValues.put("link", "");
                }

                if (!initialValues.containsKey("last_update"))
                {
                    initialValues.put("last_update", "");
                }

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Find the channel using its link
                String title = (String) initialValues.get("title");
                String link = (String) initialValues.get("link");
                Long channelId = findChannelId(db, title, link);
                // A channel with the same link is reused, and its URI is returned without
                // notifying observers.
                if (channelId == null)
                {
                    // Add channel to the database
                    channelId = db.insert(TABLE_CHANNEL, "title", initialValues);
                    // db.insert returns -1 on failure, such as a UNIQUE conflict, and that ends in
                    // IllegalStateException.
                    if (channelId >= 0)
                    {
                        insertedUri = ContentUris.withAppendedId(RSSFeed.RSSFeedChannel.CONTENT_URI, channelId);
                        assert insertedUri != null;
                        notifyChange(insertedUri);
                        return insertedUri;
                    }

                    throw new IllegalStateException("could not insert content values: " + initialValues);
                }

                return ContentUris.withAppendedId(RSSFeed.RSSFeedChannel.CONTENT_URI, channelId);

            case ENTRY_LIST:
                // Each column that the lookups or the later comparison read gets a default, so
                // stored rows and new values hold empty strings rather than missing keys; a
                // missing channel_id becomes 0.
                if (!initialValues.containsKey("channel_id"))
                {
                    initialValues.put("channel_id", 0L);
                }

                if (!initialValues.containsKey("title"))
                {
                    initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }

                if (!initialValues.containsKey("description"))
                {
                    initialValues.put("description", "");
                }

                if (!initialValues.containsKey("summary"))
                {
                    initialValues.put("summary", "");
                }

                if (!initialValues.containsKey("content"))
                {
                    initialValues.put("content", "");
                }

                if (!initialValues.containsKey("link"))
                {
                    initialValues.put("link", "");
                }

                // Without a pubdate the entry is stamped with the current date string, and the
                // fallback match compares against that stamp unless has_date is false.
                if (!initialValues.containsKey("pubdate"))
                {
                    initialValues.put("pubdate", DateHelper.currentDateString());
                }

                if (!initialValues.containsKey("updated"))
                {
                    initialValues.put("updated", "");
                }

                if (!initialValues.containsKey("thumb"))
                {
                    initialValues.put("thumb", "");
                }

                if (!initialValues.containsKey("has_been_read"))
                {
                    initialValues.put("has_been_read", false);
                }

                // hasUpdated is false when updated was absent or empty. It chooses between the
                // always-overwrite path and the column comparison path below.
                boolean hasUpdated = true;
                if ( initialValues.get("updated").equals("")) {
                    hasUpdated = false;
                }

                if (!initialValues.containsKey("media_link"))
                {
                    initialValues.put("media_link", "");
                }

                if (!initialValues.containsKey("guid"))
                {
                    initialValues.put("guid", "");
                }
                // A missing or empty last_update gets the current date. last_update is a minor
                // column, so a fresh stamp alone can make an existing row count as changed and be
                // rewritten without notification.
                if (!initialValues.containsKey("last_update") || initialValues.get("last_update").equals(""))
                {
                    initialValues.put("last_update", DateHelper.currentDateString());
                }

                Long channel_id = initialValues.getAsLong("channel_id");
                String entryTitle = (String) initialValues.get("title");
                String entryGuid = (String) initialValues.get("guid");
                String entryThumb = (String)initialValues.get("thumb");

                SQLiteDatabase db2 = dbHelper.getWritableDatabase();
                // Matching order: guid with title first, then title, thumb and, when has_date is
                // true, pubdate. Example: an item whose guid "g1" and title are already stored for
                // this channel is found by the first lookup; with an empty guid only the second
                // lookup runs.
                Map<String, String> existingMap = findEntryByGuid(db2, channel_id, entryGuid, entryTitle);
                if (existingMap == null) {
                    String pubDate = hasDate ? (String) initialValues.get("pubdate") : null;
                    existingMap = findEntryByTitleAndThumb(db2, channel_id, entryTitle, pubDate, entryThumb);
                }

                Long entryId = null;
                if (existingMap == null) {
                    try
                    {
                        rowId = db2.insert(TABLE_ENTRY, "title", initialValues);
                        if (rowId >= 0)
                        {
                            insertedUri = ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, rowId);

                            if (entryThumb != null && !entryThumb.equals("")) {
                                if(!cacheDir.exists())
                                {
                                    cacheDir.mkdirs();
                                }
                                // The row is inserted first because the filename uses its new
                                // rowId: rowId 42 gives thumb_42.bmp in cacheDir. The update below
                                // writes every value again, now including _data.
                                String filename = new File(cacheDir, "thumb_" + rowId + ".bmp").getPath();
                                initialValues.put("_data", filename);

                            } else {
                                // Entries without a thumbnail get an empty _data, which names no
                                // file for trimEntries to delete.
                                initialValues.put("_data", "");
                            }
                            dbHelper.getWritableDatabase().update(TABLE_ENTRY, initialValues, "_id=?", new String[] { String.valueOf(rowId) });
                            assert insertedUri != null;
                            notifyChange(insertedUri);
                            return insertedUri;
                        }

                        throw new IllegalStateException("could not insert content values: " + initialValues);
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                } else {
                    String existingId = existingMap.get("_id");
                    if (existingId != null) {
                        entryId = Long.parseLong(existingId);
                    }

                    // When the feed sends updated, the stored row is always overwritten, but
                    // observers are notified only if the stored updated text differs from the new
                    // one, so a refetch with the same value stays silent.
                    if (hasUpdated && entryId != null) {
                        Uri updateUri;
                        String existingUpdated = existingMap.get("updated");
                        String entryUpdated = (String) initialValues.get("updated");
                        updateUri = ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, entryId);

                        dbHelper.getWritableDatabase().update(TABLE_ENTRY, initialValues, "_id=?", new String[] { String.valueOf(entryId) });
                        assert updateUri != null;

                        boolean similar = existingUpdated != null ? existingUpdated.equals(entryUpdated) : false;
                        if (existingUpdated == null || !similar) {
                            notifyChange(updateUri);
                        }

                        return updateUri;
                    } else {
                        // Without updated, the row is rewritten only when a compared column
                        // differs. A change in title, pubdate, updated, thumb or media_link
                        // notifies observers; a change only in description, summary, content,
                        // link, author or last_update is stored silently.
                        List<String> majorColumns = Arrays.asList("title", "pubdate", "updated", "thumb", "media_link");
                        List<String> minorColumns = Arrays.asList("description", "summary", "content", "link", "author", "last_update");
                        boolean majorChanged = hasChanges(existingMap, initialValues, majorColumns);
                        boolean hasChanged = majorChanged || hasChanges(existingMap, initialValues, minorColumns);
                        if (hasChanged) {
                            Uri updateUri = ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, entryId);

                            dbHelper.getWritableDatabase().update(TABLE_ENTRY, initialValues, "_id=?", new String[]{String.valueOf(entryId)});
                            assert updateUri != null;

                            // Only changes to listed fields are announced to observers
                            if (majorChanged) {
                                notifyChange(updateUri);
                            }

                            return updateUri;
                        }
                    }
                }
                // This is reached when nothing changed, or after a swallowed insert failure
                // (no entry id: null, as ContentProvider.insert allows).
                return entryId == null ? null : ContentUris.withAppendedId(RSSFeed.RSSFeedEntry.CONTENT_URI, entryId);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // An id URI puts _id=<id> in front of the caller's selection and wraps the selection in
    // parentheses, so an OR inside it cannot widen the match; it then falls through to pick the
    // table. Example: channels/7 with "title=?" becomes "_id=7 AND (title=?)". Observers of the
    // URI are notified even when no row changed.
    @Override
    public final int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;

        switch (uriMatcher.match(uri))
        {
            case CHANNEL_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                // fall through
            case CHANNELS:
                table = TABLE_CHANNEL;
                break;

            case ENTRY_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                // fall through
            case ENTRY_LIST:
                table = TABLE_ENTRY;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.update(table, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    // Deletes follow the same URI rules as doUpdate. Deleting a channel row leaves the entry table
    // untouched.
    @Override
    public final int doDelete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;

        switch (uriMatcher.match(uri))
        {
            case CHANNEL_ID:
                 where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                // fall through
            case CHANNELS:
                table = TABLE_CHANNEL;
                break;

            case ENTRY_ID:
                where = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                // fall through
            case ENTRY_LIST:
                table = TABLE_ENTRY;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = db.delete(table, where, whereArgs);
        notifyChange(uri);
        return count;
    }

    // ------------------------------------------------------------------------

    @Override
    public String getType(Uri uri)
    {
        // Per-channel entry lists share the directory type used for all entries.
        switch (uriMatcher.match(uri))
        {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            case ENTRY_LIST_BY_CHANNEL:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case ENTRY_LIST:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case ENTRY_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";


            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // Only single-entry URIs open files: openFileHelper reads that row's _data column and opens
    // the file at that path in the given mode, so an entry with an empty _data cannot be opened.
    // Any other URI gets IllegalArgumentException rather than FileNotFoundException.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException
    {
        switch (uriMatcher.match(uri))
        {
            case ENTRY_ID:
                try
                {
                    return openFileHelper(uri, mode);
                }
                catch (FileNotFoundException e)
                {
                    throw new java.io.FileNotFoundException();
                }

        }
        throw new IllegalArgumentException("openFile only supported for entry id");
    }

    // List URIs get a projection map and newest-first default order. Single-row URIs filter on the
    // numeric _id without a projection map, so they accept any column name. With a map, naming a
    // column outside it makes SQLiteQueryBuilder throw, and a null projection returns all mapped
    // columns.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = null;

        switch (uriMatcher.match(uri))
        {
            case CHANNELS:
                qb.setTables(TABLE_CHANNEL);
                qb.setProjectionMap(channelProjection);
                break;

            case CHANNEL_ID:
                qb.setTables(TABLE_CHANNEL);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ENTRY_LIST_BY_CHANNEL:
                qb.setTables(TABLE_ENTRY);
                // Example: entrieslist/5 limits the rows to channel_id=5. The channel list has no
                // default order.
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjection);
                orderBy = "pubdate DESC";
                break;

            case ENTRY_LIST:
                qb.setTables(TABLE_ENTRY);
                qb.setProjectionMap(entryProjection);
                orderBy = "pubdate DESC";
                break;

            case ENTRY_ID:
                qb.setTables(TABLE_ENTRY);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy2;
        if (TextUtils.isEmpty(sortOrder))
        {
            orderBy2 = orderBy;
        }
        else
        {
            // otherwise, use the sort order specified
            orderBy2 = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy2);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
}
