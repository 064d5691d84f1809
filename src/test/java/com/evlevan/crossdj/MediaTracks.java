/*
 * Test helpers that seed the media provider with tracks and playlists, copy them into the app's
 * collection and drive the collection screen. register must run before add or playlist, since both
 * insert through the resolver. sync then copies the tracks into the collection and waits until the
 * copy is complete. waitFor is the common wait: rows and sync depend on it because loaders and
 * tasks finish on other threads.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.providers.MediaLibraryStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tracks in the media library stand-in, copied into the collection, and the collection screen. */
final class MediaTracks {

    /**
     * View id of a row's title text, read by texts.
     */
    static final int NAME = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_Alert;

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Registers the stand-in; the collection's statics start empty. */
    static void register() {
        // Registered under the media authority, so MediaStore URIs reach this provider.
        Robolectric.setupContentProvider(MediaLibraryStandIn.class, "media");
        // These statics keep their values between tests in the same process, so each test has to
        // start with no played, locked or loaded tracks.
        CollectionActivity.trackPlayed.clear();
        CollectionActivity.tracksLocked = false;
        CollectionActivity.trackLoadedPlayerAStr = CollectionActivity.trackLoadedPlayerBStr = CollectionActivity.trackAutomixPlayingStr = null;
    }

    static long add(String title, String artist, String album, long durationMs, String path) {
        ContentValues track = new ContentValues();
        track.put("title", title);
        track.put("artist", artist);
        track.put("album", album);
        track.put("duration", durationMs);
        track.put("_data", path);
        // The new row's id is the last segment of the returned URI.
        return ContentUris.parseId(resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track));
    }

    static long playlist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = ContentUris.parseId(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", audioIds[i]);
            // play_order follows the argument order, so members sorted by it come back in the
            // order passed.
            member.put("play_order", i);
            resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    static int count(Uri uri, String selection, String... args) {
        Cursor c = resolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static void sync() {
        new SongsSynchronizer(RuntimeEnvironment.getApplication()).execute();
        // Done once the collection has as many rows as the media table; with no tracks added both
        // counts are zero and the wait ends at once.
        waitFor(() -> count(CrossMediaStore.Collection.CONTENT_URI, null) == count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null));
    }

    /** Runs the main looper until the condition holds (loaders and tasks work on other threads). */
    static void waitFor(BooleanSupplier condition) {
        // Makes at most 300 rounds with a 10 ms sleep each, about three seconds of waiting, before
        // the test fails.
        for (int i = 0; i < 300; i++) {
            // Idling first lets posted results land before each check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    static CollectionActivity open(int playerIdx) {
        // PlayerIdx selects the deck the collection serves; the tests here pass 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class).putExtra("PlayerIdx", playerIdx);
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    static void section(CollectionActivity activity, int section) {
        ((ViewGroup) activity.findViewById(com.remixlive.crossdjvirtual.R.id.collection_sections)).getChildAt(section).performClick();
        // Lets the section switch and its queued work run before the caller reads the list.
        ShadowLooper.idleMainLooper();
    }

    /** The list's rows once it has n of them, as bound views. */
    static List<View> rows(AbsListView list, int n) {
        // Waits for exactly n rows; a list that settles on another count fails after the timeout.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < n; i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows)
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }

    /** Lays the list's rows out as on a phone screen. */
    static void layout(ListView list) {
        // Exact 480 by 800 pixel specs make the list create child views that getChildAt can
        // return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Opens a row's context menu, by its button if it has one, else by a long press; chooses an item. */
    static void contextItem(ListView list, int position, int button, int item) {
        layout(list);
        View row = list.getChildAt(position);
        // A non-zero button id clicks that view in the row; 0 opens the context menu by a long
        // press on the row.
        if (button != 0)
            row.findViewById(button).performClick();
        else
            list.showContextMenuForChild(row);
        ShadowLooper.idleMainLooper();
        // Picks the item by index from the latest alert dialog, which is the menu just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }
}
