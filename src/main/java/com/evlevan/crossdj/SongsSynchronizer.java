/*
 * Runs off the UI thread: it reads every collection row into a map keyed by track_id, then walks
 * the device's audio rows. Each row is inserted, updated or left alone, and its key is removed
 * from the map; whatever keys remain are deleted.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies the device's audio library into CrossMediaStore.Collection: new tracks are added,
 * changed ones updated (their BPM kept), removed ones deleted.
 */
public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

    private static final String[] COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    private final ContentResolver mResolver;

    public SongsSynchronizer(Context context) {
        mResolver = context.getContentResolver();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With no audio cursor, the collection is left untouched.
        Cursor audio = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (audio == null)
            return null;
        Map<String, ContentValues> known = new HashMap<>();
        Cursor collection = mResolver.query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, null);
        int trackIdIndex = collection.getColumnIndexOrThrow(CrossMediaStore.Collection.TRACK_ID);
        while (collection.moveToNext())
            known.put(collection.getString(trackIdIndex), values(collection));
        collection.close();
        while (audio.moveToNext()) {
            ContentValues values = values(audio);
            String trackId = audio.getString(audio.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            // Removing the key marks the track as still present; only vanished tracks stay in the
            // map.
            ContentValues old = known.remove(trackId);
            if (old == null) {
                values.put(CrossMediaStore.Collection.TRACK_ID, trackId);
                mResolver.insert(CrossMediaStore.Collection.CONTENT_URI, values);
            } else if (!old.equals(values)) {
                mResolver.update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", new String[]{trackId});
            }
        }
        audio.close();
        for (String gone : known.keySet())
            mResolver.delete(CrossMediaStore.Collection.CONTENT_URI, "track_id = ?", new String[]{gone});
        return null;
    }

    private static ContentValues values(Cursor c) {
        ContentValues values = new ContentValues();
        for (String column : COLUMNS)
            values.put(column, c.getString(c.getColumnIndexOrThrow(column)));
        return values;
    }
}
