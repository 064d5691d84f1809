/*
 * Maps content URIs onto the five tables of one SQLite database. The first path segment picks the
 * table, checked against a fixed list. An optional second segment adds an _id condition in front
 * of the caller's selection and arguments. Queries register the table's URI for notification, and
 * writes that change rows notify it, so cursors on that table reload. Inserting a mix also stamps
 * its row id into the current history session.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provider of CrossMediaStore: one SQLite table per path, content://AUTHORITY/table[/_id].
 * Every change is notified on the table's CONTENT_URI, which open lists observe.
 */
public class CrossMediaProvider extends ContentProvider {

    /**
     * Only these names are accepted as the first path segment; any other URI throws
     * IllegalArgumentException before the database is touched.
     */
    private static final List<String> TABLES = Arrays.asList(CrossMediaStore.Collection.TABLE,
            CrossMediaStore.CollectionCloud.TABLE, CrossMediaStore.MyMixes.TABLE,
            CrossMediaStore.HistorySessions.TABLE, CrossMediaStore.HistoryTracks.TABLE);

    private SQLiteOpenHelper mHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "crossmediastore.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER UNIQUE, title TEXT,"
                    + " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, _data TEXT, bpm REAL)");
            db.execSQL("CREATE TABLE collectionCloud (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_code_id TEXT UNIQUE, bpm REAL)");
            db.execSQL("CREATE TABLE my_mixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, cover_art TEXT,"
                    + " comments TEXT, duration INTEGER)");
            db.execSQL("CREATE TABLE history_sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, record_id INTEGER,"
                    + " start_time INTEGER)");
            // The first ten columns keep the order HistorySongsAdapter reads by position.
            db.execSQL("CREATE TABLE history_tracks (track_number INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " ref_table TEXT, artist_album TEXT, _data TEXT, cover_art TEXT, bpm TEXT, duration TEXT, start_time INTEGER,"
                    + " track_id TEXT, session_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call, so creating the provider does no disk work.
        mHelper = new Helper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    /** A row URI narrows the selection to its _id, the first of args(). */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        // The caller's selection is parenthesised so an OR inside it stays bound to the _id test:
        // a row URI with "a = ? OR b = ?" becomes "_id = ? AND (a = ? OR b = ?)".
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2)
            return selectionArgs;
        List<String> args = new ArrayList<>();
        // The row id goes first because "_id = ?" is the first placeholder in where's text.
        // parseId reads the last path segment as a long and throws NumberFormatException if it is
        // not a number.
        args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private void notifyChange(String table) {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + CrossMediaStore.AUTHORITY + "/" + table), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor c = mHelper.getReadableDatabase().query(table, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // This watches the table URI, not the row URI, so any change notified for the table
        // reloads this cursor, including one on a row query.
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + CrossMediaStore.AUTHORITY + "/" + table));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; null is then returned and nothing is
        // notified.
        if (id < 0)
            return null;
        notifyChange(table);
        if (table.equals(CrossMediaStore.MyMixes.TABLE)) {
            // A mix recorded now belongs to the current session.
            ContentValues record = new ContentValues();
            record.put(CrossMediaStore.HistorySessions.RECORD_ID, id);
            // The session id comes from HistorySessions.currentSessionId. If no row has that id,
            // the update changes nothing, yet history_sessions is still notified.
            db.update(CrossMediaStore.HistorySessions.TABLE, record, "_id = ?",
                    new String[]{String.valueOf(CrossMediaStore.HistorySessions.currentSessionId(getContext()))});
            notifyChange(CrossMediaStore.HistorySessions.TABLE);
        }
        // The given URI is returned with the new id appended, so a table URI and id 12 give that
        // table's URI followed by "/12".
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = mHelper.getWritableDatabase().update(table, values, where(uri, selection), args(uri, selectionArgs));
        // Only a write that changed at least one row notifies observers.
        if (count > 0)
            notifyChange(table);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = mHelper.getWritableDatabase().delete(table, where(uri, selection), args(uri, selectionArgs));
        if (count > 0)
            notifyChange(table);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
