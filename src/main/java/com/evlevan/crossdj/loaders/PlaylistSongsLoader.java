/*
 * Runs the members query through CursorLoader on the loader thread, optionally ANDing a text
 * filter onto the caller's selection. It then reads every non-null BPM from the Collection into a
 * map keyed by track_id. Finally it wraps the members in a MappedCursor that serves those BPMs row
 * by row.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a playlist's members as a MappedCursor, with their analysed BPMs. When filtered, only
 * members whose title, artist or album contain the filter are kept.
 */
public class PlaylistSongsLoader extends CursorLoader {

    public static final String FILTER_SELECTION = "(title LIKE ? OR artist LIKE ? OR album LIKE ?)";

    public PlaylistSongsLoader(Context context, Uri membersUri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, boolean filtered, String filter) {
        super(context, membersUri, projection, selection, selectionArgs, sortOrder);
        if (filtered) {
            setSelection(selection == null ? FILTER_SELECTION : selection + " AND " + FILTER_SELECTION);
            int n = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[n + 3];
            // The three filter placeholders come after the caller's own, matching their order in
            // the selection text: with args {"7"} and filter "abc" the array is {"7", "%abc%",
            // "%abc%", "%abc%"}.
            for (int i = 0; i < args.length; i++)
                args[i] = i < n ? selectionArgs[i] : "%" + filter + "%";
            setSelectionArgs(args);
        }
    }

    @Override
    public Cursor loadInBackground() {
        Cursor members = super.loadInBackground();
        // A null members cursor is returned as is, and no BPM query is made.
        if (members == null)
            return null;
        Map<Long, String> bpms = new HashMap<>();
        Cursor c = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"track_id", "bpm"}, "bpm IS NOT NULL", null, null);
        if (c != null) {
            while (c.moveToNext())
                bpms.put(c.getLong(0), c.getString(1));
            c.close();
        }
        return new MappedCursor(members, bpms);
    }
}
