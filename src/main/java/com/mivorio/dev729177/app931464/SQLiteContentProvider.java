package com.mivorio.dev729177.app931464;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ContentProvider over one SQLite database. Subclasses create the database helper and do the
 * inserts, updates and deletes; this class runs a bulk insert in one transaction and tells
 * observers of its changes once it is committed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * The database, created in onCreate().
     */
    protected SQLiteOpenHelper dbHelper;

    /**
     * URIs changed by the bulk insert running on this thread, told after its commit.
     */
    private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<Set<Uri>>();

    /**
     * Called once from onCreate(); the helper it returns serves every later insert, update and
     * delete.
     */
    protected abstract SQLiteOpenHelper createDatabaseHelper(Context context);

    protected abstract Uri doInsert(Uri uri, ContentValues values);

    protected abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // The helper only opens the database on its first getWritableDatabase() or
        // getReadableDatabase() call, so this stays cheap.
        dbHelper = createDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Single inserts run outside any batch, so a notifyChange() from doInsert reaches the
        // resolver at once.
        return doInsert(uri, values);
    }

    /**
     * Inserts every row in one transaction.
     * @return The number of rows stored or matched.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // A LinkedHashSet tells each changed URI once, in the order first changed, however many
        // rows touched it.
        Set<Uri> changes = new LinkedHashSet<Uri>();
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Set before the transaction, so every notifyChange() that doInsert makes during this call
        // is held back.
        batchChanges.set(changes);
        db.beginTransaction();
        try {
            // An empty array commits an empty transaction and returns 0.
            for (ContentValues row : values) {
                // A null URI from doInsert counts as a row not stored; the other rows still
                // commit.
                if (doInsert(uri, row) != null) {
                    count++;
                }
            }
            // If any doInsert throws, this is skipped, the transaction rolls back and the
            // exception leaves before any observer is told.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            batchChanges.remove();
        }
        // Observers are told only after endTransaction has committed, so a query they run at once
        // sees the new rows.
        for (Uri changed : changes) {
            notifyChange(changed);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return doUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return doDelete(uri, selection, selectionArgs);
    }

    /**
     * Tells the observers of the given URI that its data changed; inside a bulk insert, once it
     * is committed.
     */
    protected void notifyChange(Uri uri) {
        Set<Uri> changes = batchChanges.get();
        if (changes != null) {
            changes.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
