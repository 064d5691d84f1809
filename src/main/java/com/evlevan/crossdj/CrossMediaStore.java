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
        /** MediaStore audio id. */
        public static final String TRACK_ID = "track_id";
        public static final String TITLE = "title", ARTIST = "artist", ALBUM = "album", ALBUM_ID = "album_id",
                DURATION = "duration", DATA = "_data", BPM = "bpm";
    }

    /** Analysed cloud (SoundCloud) tracks, keyed by their formatted unique id. */
    public static final class CollectionCloud implements BaseColumns {
        public static final String TABLE = "collectionCloud";
        public static final Uri CONTENT_URI = uri(TABLE);
        public static final String TRACK_CODE_ID = "track_code_id", BPM = "bpm";
    }

    /** Recorded mixes; duration in ms. */
    public static final class MyMixes implements BaseColumns {
        public static final String TABLE = "my_mixes";
        public static final Uri CONTENT_URI = uri(TABLE);
        public static final String TITLE = "title", DATA = "_data", COVER_ART = "cover_art", COMMENTS = "comments",
                DURATION = "duration";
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
        public static final String TRACK_NUMBER = "track_number", TITLE = "title", REF_TABLE = "ref_table",
                ARTIST_ALBUM = "artist_album", DATA = "_data", COVER_ART = "cover_art", BPM = "bpm",
                DURATION = "duration", START_TIME = "start_time", TRACK_ID = "track_id", SESSION_ID = "session_id";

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
            String bpm = null;
            Uri bpmUri = CollectionCloud.TABLE.equals(source) ? CollectionCloud.CONTENT_URI : Collection.CONTENT_URI;
            String key = CollectionCloud.TABLE.equals(source) ? CollectionCloud.TRACK_CODE_ID : Collection.TRACK_ID;
            Cursor c = context.getContentResolver().query(bpmUri, new String[]{"bpm"}, key + " = ?", new String[]{trackId}, null);
            if (c != null) {
                if (c.moveToFirst())
                    bpm = c.getString(0);
                c.close();
            }
            c = context.getContentResolver().query(CONTENT_URI, new String[]{_ID}, SESSION_ID + " = ?",
                    new String[]{String.valueOf(session)}, null);
            int number = c == null ? 1 : c.getCount() + 1;
            if (c != null)
                c.close();
            ContentValues values = new ContentValues();
            values.put(TRACK_NUMBER, number);
            values.put(TITLE, track.getStringExtra(CollectionActivity.TRACK_TITLE));
            values.put(REF_TABLE, source);
            String album = track.getStringExtra(CollectionActivity.TRACK_ALBUM);
            values.put(ARTIST_ALBUM, track.getStringExtra(CollectionActivity.TRACK_ARTIST) + (album == null ? "" : " - " + album));
            values.put(DATA, track.getStringExtra(CollectionActivity.TRACK_PATH));
            values.put(COVER_ART, track.getStringExtra(CollectionActivity.TRACK_ALBUM_ID));
            values.put(BPM, bpm);
            values.put(DURATION, track.getLongExtra(CollectionActivity.TRACK_DURATION, 0));
            values.put(START_TIME, System.currentTimeMillis());
            values.put(TRACK_ID, trackId);
            values.put(SESSION_ID, session);
            context.getContentResolver().insert(CONTENT_URI, values);
            CollectionActivity.trackPlayed.add(trackId);
            CollectionActivity.updateTracksLocked();
        }
    }

    private CrossMediaStore() {
    }
}
