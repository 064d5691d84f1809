/*
 * Checks that starting the main screen copies the device's media library into the app's
 * collection, and that a pause and resume takes in additions, deletions and renames made meanwhile
 * while keeping data that only the collection holds, here a bpm value. Tracks are matched by
 * track_id, which equals the media library _id that MediaTracks.add returns.
 */
package com.evlevan.crossdj;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.evlevan.crossdj.MediaTracks.count;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static org.junit.Assert.assertEquals;

/** The main screen copies the media library into the collection, and again on resume after it changed. */
@RunWith(RobolectricTestRunner.class)
public class SongsSynchronizerTest {

    private static String title(long trackId) {
        Cursor c = MediaTracks.resolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"title"}, "track_id = ?",
                new String[]{String.valueOf(trackId)}, null);
        // Null when the collection has no row for that track.
        String title = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return title;
    }

    @Test
    public void theLibraryIsCopiedAtStartAndAfterEachChangeOnResume() {
        MediaTracks.register();
        long kept = MediaTracks.add("Kept", "A", "X", 60000, "/music/kept.mp3");
        long gone = MediaTracks.add("Gone", "A", "X", 60000, "/music/gone.mp3");
        ActivityController<CrossDJActivity> main = Robolectric.buildActivity(CrossDJActivity.class).setup();
        // The first copy finishes after setup returns, so it is polled until both tracks are in.
        waitFor(() -> count(CrossMediaStore.Collection.CONTENT_URI, null) == 2);
        ContentValues bpm = new ContentValues();
        bpm.put("bpm", 128f);
        // Bpm is set only in the collection, to check that the later re-sync keeps it.
        MediaTracks.resolver().update(CrossMediaStore.Collection.CONTENT_URI, bpm, "track_id = ?", new String[]{String.valueOf(kept)});

        long added = MediaTracks.add("Added", "B", "Y", 60000, "/music/added.mp3");
        MediaTracks.resolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{String.valueOf(gone)});
        ContentValues renamed = new ContentValues();
        renamed.put("title", "Kept too");
        MediaTracks.resolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed, "_id = ?", new String[]{String.valueOf(kept)});
        // Library changes made while the screen runs do not reach the collection before a resume.
        assertEquals(2, count(CrossMediaStore.Collection.CONTENT_URI, null));

        ShadowLooper.idleMainLooper();
        main.pause().resume();
        waitFor(() -> "Added".equals(title(added)) && title(gone) == null && "Kept too".equals(title(kept)));
        // Exactly one row keeps bpm 128: the renamed track keeps its collection-only data through
        // the re-sync.
        assertEquals(1, count(CrossMediaStore.Collection.CONTENT_URI, "bpm = 128"));
    }
}
