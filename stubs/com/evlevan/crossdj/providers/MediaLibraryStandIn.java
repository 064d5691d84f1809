/*
 * A content URI is matched, under any volume name, to a constant whose odd values name a
 * collection and whose even values name one row, and that constant picks the table or view from
 * TABLES. where() and args() put the row id and, for playlist members, the playlist id from the
 * fourth path segment ahead of the caller's selection. Writes to tracks or albums notify the
 * media, albums and artists lists together. Other writes notify only their own list, and query
 * cursors watch that same list URI. Moving or deleting playlist members renumbers play_order from
 * zero.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media library (MediaStore, authority "media"), which Robolectric
 * lacks: audio tracks, albums, artists, playlists and their members, in an in-memory SQLite
 * database. Register it with Robolectric.setupContentProvider(MediaLibraryStandIn.class, "media");
 * then insert tracks into MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (title, artist, album,
 * duration, _data): their album rows are made on the way, and artists are counted from them. An
 * album's art is set by an update of its album_art. The platform's "scan_file" call is answered
 * too.
 */
public class MediaLibraryStandIn extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, MEMBER_ID = 10;
    /** Table (or view) of each match, in the order of the constants above. */
    private static final String[] TABLES = {null, "audio", "audio", "albums", "albums", "artists", "artists",
            "playlists", "playlists", "members", "members"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/albums", "audio/artists", "audio/playlists", "audio/playlists/#/members"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], 2 * i + 1);
            MATCHER.addURI("media", "*/" + paths[i] + "/#", 2 * i + 2);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
                        + " album_id INTEGER, duration INTEGER, _data TEXT, is_music INTEGER DEFAULT 1, date_added INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT, album_art TEXT)");
                db.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, playlist_id INTEGER,"
                        + " play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, audio_id, playlist_id, play_order, title, artist, album,"
                        + " album_id, duration, _data FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return match;
    }

    /** Narrows the selection to the URI's row id and, for members, to its playlist. */
    private static String where(Uri uri, int match, String selection) {
        List<String> parts = new ArrayList<>();
        if (match == MEMBERS || match == MEMBER_ID)
            parts.add("playlist_id = ?");
        if (match % 2 == 0)
            parts.add("_id = ?");
        if (selection != null)
            parts.add("(" + selection + ")");
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    /** The values of where()'s own terms, then the selection's. */
    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (match == MEMBERS || match == MEMBER_ID)
            args.add(String.valueOf(playlistId(uri)));
        if (match % 2 == 0)
            args.add(String.valueOf(ContentUris.parseId(uri)));
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static long playlistId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    /** The URI a list of this match is observed at: its collection URI. */
    private static Uri listUri(Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        int count = match == MEMBERS || match == MEMBER_ID ? 5 : 3;
        return Uri.parse("content://media/" + TextUtils.join("/", segments.subList(0, count)));
    }

    /** A change of tracks, albums or artists shows in all three lists. */
    private void notifyChange(Uri uri, int match) {
        if (match > ARTIST_ID) {
            getContext().getContentResolver().notifyChange(listUri(uri, match), null);
            return;
        }
        for (String list : new String[]{"media", "albums", "artists"})
            getContext().getContentResolver().notifyChange(Uri.parse("content://media/" + uri.getPathSegments().get(0) + "/audio/" + list), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor c = mHelper.getReadableDatabase().query(TABLES[match], projection, where(uri, match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), listUri(uri, match));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        values = new ContentValues(values);
        String table = TABLES[match];
        if (match == AUDIO) {
            if (!values.containsKey("album_id")) {
                ContentValues album = new ContentValues();
                album.put("artist", values.getAsString("artist"));
                album.put("album", values.getAsString("album"));
                Cursor c = db.query("albums", new String[]{"_id"}, "album IS ?", new String[]{values.getAsString("album")}, null, null, null);
                values.put("album_id", c.moveToFirst() ? c.getLong(0) : db.insert("albums", null, album));
                c.close();
            }
            values.put("date_added", System.currentTimeMillis() / 1000);
        } else if (match == MEMBERS) {
            table = "playlist_members";
            values.put("playlist_id", playlistId(uri));
        } else if (match != ALBUMS && match != PLAYLISTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insert(table, null, values);
        notifyChange(uri, match);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * A members row URI with query parameter move=true moves the member at that position to
     * the position given as play_order (MediaStore.Audio.Playlists.Members.moveItem).
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        if (match == MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            List<Long> ids = memberIds(db, uri);
            ids.add(values.getAsInteger("play_order"), ids.remove((int) ContentUris.parseId(uri)));
            renumber(db, ids);
            count = 1;
        } else {
            String table = match == MEMBERS || match == MEMBER_ID ? "playlist_members" : TABLES[match];
            count = db.update(table, values, where(uri, match, selection), args(uri, match, selectionArgs));
        }
        notifyChange(uri, match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, match, selection);
        String[] args = args(uri, match, selectionArgs);
        int count;
        if (match == MEMBERS || match == MEMBER_ID) {
            count = db.delete("playlist_members", where, args);
            renumber(db, memberIds(db, uri));
        } else if (match == PLAYLISTS || match == PLAYLIST_ID) {
            db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where) + ")", args);
            count = db.delete("playlists", where, args);
        } else if (match == AUDIO || match == AUDIO_ID) {
            count = db.delete("audio", where, args);
        } else {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        notifyChange(uri, match);
        return count;
    }

    private static List<Long> memberIds(SQLiteDatabase db, Uri uri) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query("playlist_members", new String[]{"_id"}, "playlist_id = ?", new String[]{String.valueOf(playlistId(uri))}, null, null, "play_order");
        while (c.moveToNext())
            ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    /** Play orders become 0, 1, 2... in the given order. */
    private static void renumber(SQLiteDatabase db, List<Long> ids) {
        for (int i = 0; i < ids.size(); i++) {
            ContentValues order = new ContentValues();
            order.put("play_order", i);
            db.update("playlist_members", order, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
    }

    /**
     * The media scanner's "scan_file" call, which the platform makes for a file:// Uri handed to
     * another app: an audio file is indexed as an audio row (once, under its file name, with
     * unknown artist and album) and its row's Uri returned; any other file keeps its file Uri.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method))
            return super.call(method, arg, extras);
        File file = new File(arg);
        Uri uri = Uri.fromFile(file);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null && type.startsWith("audio/")) {
            Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor c = query(audio, new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null);
            if (c.moveToFirst()) {
                uri = ContentUris.withAppendedId(audio, c.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
                values.put("artist", MediaStore.UNKNOWN_STRING);
                values.put("album", MediaStore.UNKNOWN_STRING);
                uri = insert(audio, values);
            }
            c.close();
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    /**
     * Every URI gets a null type here, whereas the platform's media provider answers with a MIME
     * type for its lists and rows, such as vnd.android.cursor.dir/audio for the track list.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
