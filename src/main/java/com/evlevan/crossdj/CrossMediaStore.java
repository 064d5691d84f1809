package com.evlevan.crossdj;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.DateFormat;
import java.util.Date;

/**
 * Contract of the app's own provider (providers.CrossMediaProvider): the device tracks with their
 * analysed BPM, the analysed cloud tracks, the recorded mixes and the history of loaded tracks.
 */
public final class CrossMediaStore {

    public static final String AUTHORITY = "com.evlevan.crossdj.crossmediastore";

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /** The device's tracks, copied from the media library by SongsSynchronizer. */
    public static final class Collection implements BaseColumns {
        public static final String TABLE = "collection";
        public static final Uri CONTENT_URI = uri(TABLE);
        /** The MediaStore audio id; the other columns are MediaStore's title, artist, album, album_id, duration, _data, and bpm. */
        public static final String TRACK_ID = "track_id";
    }

    /** Analysed cloud (SoundCloud) tracks, keyed by their formatted unique id. */
    public static final class CollectionCloud implements BaseColumns {
        public static final String TABLE = "collectionCloud";
        public static final Uri CONTENT_URI = uri(TABLE);
        public static final String TRACK_CODE_ID = "track_code_id";
    }

    /** Recorded mixes: _id, title, _data, cover_art, comments, duration (ms). */
    public static final class MyMixes implements BaseColumns {
        public static final String TABLE = "my_mixes";
        public static final Uri CONTENT_URI = uri(TABLE);
    }

    /** One row per session of the app; record_id is the MyMixes id recorded during it, or null. */
    public static final class HistorySessions implements BaseColumns {
        public static final String TABLE = "history_sessions";
        public static final Uri CONTENT_URI = uri(TABLE);
        public static final String NAME = "name", RECORD_ID = "record_id", START_TIME = "start_time";

        /** This process's session is the one that started with it. */
        private static final long PROCESS_START = System.currentTimeMillis();

        /** The session of this process, created on first use. */
        public static long currentSessionId(Context context) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, new String[]{_ID}, START_TIME + " = ?",
                    new String[]{String.valueOf(PROCESS_START)}, null);
            long id = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put(NAME, DateFormat.getDateTimeInstance().format(new Date(PROCESS_START)));
                values.put(START_TIME, PROCESS_START);
                id = Long.parseLong(context.getContentResolver().insert(CONTENT_URI, values).getLastPathSegment());
            }
            return id;
        }
    }

    /**
     * Tracks loaded during a session. HistorySongsAdapter reads the first ten columns by position:
     * keep their order.
     */
    public static final class HistoryTracks implements BaseColumns {
        public static final String TABLE = "history_tracks";
        public static final Uri CONTENT_URI = uri(TABLE);

        /**
         * Logs a track a deck has just loaded, from the extras CollectionActivity returns, in the
         * current session; it then counts as played.
         */
        public static void logLoadedTrack(Context context, Intent track) {
            long session = HistorySessions.currentSessionId(context);
            String trackId = track.getStringExtra(CollectionActivity.TRACK_ID);
            String source = track.getStringExtra(CollectionActivity.TRACK_SOURCE);
            if (source == null)
                source = Collection.TABLE;
            boolean cloud = CollectionCloud.TABLE.equals(source);
            Cursor c = context.getContentResolver().query(cloud ? CollectionCloud.CONTENT_URI : Collection.CONTENT_URI,
                    new String[]{"bpm"}, (cloud ? CollectionCloud.TRACK_CODE_ID : Collection.TRACK_ID) + " = ?", new String[]{trackId}, null);
            String bpm = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            c = context.getContentResolver().query(CONTENT_URI, new String[]{_ID}, "session_id = ?", new String[]{String.valueOf(session)}, null);
            int number = c.getCount() + 1;
            c.close();
            ContentValues values = new ContentValues();
            values.put("track_number", number);
            values.put("title", track.getStringExtra(CollectionActivity.TRACK_TITLE));
            values.put("ref_table", source);
            String album = track.getStringExtra(CollectionActivity.TRACK_ALBUM);
            values.put("artist_album", track.getStringExtra(CollectionActivity.TRACK_ARTIST) + (album == null ? "" : " - " + album));
            values.put("_data", track.getStringExtra(CollectionActivity.TRACK_PATH));
            values.put("cover_art", track.getStringExtra(CollectionActivity.TRACK_ALBUM_ID));
            values.put("bpm", bpm);
            values.put("duration", track.getLongExtra(CollectionActivity.TRACK_DURATION, 0));
            values.put("start_time", System.currentTimeMillis());
            values.put("track_id", trackId);
            values.put("session_id", session);
            context.getContentResolver().insert(CONTENT_URI, values);
            CollectionActivity.trackPlayed.add(trackId);
            CollectionActivity.updateTracksLocked();
        }
    }

    private CrossMediaStore() {
    }
}
