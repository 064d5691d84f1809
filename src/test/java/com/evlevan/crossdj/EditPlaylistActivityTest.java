/*
 * Drives the playlist editor through the collection screen. setUp fills the media provider with
 * three one-minute tracks T0, T1 and T2 and a playlist Party holding them in that order, syncs
 * them into the collection and opens its playlists section. Each edit starts from a long press on
 * Party, which must create exactly one temporary copy with the same members and pass both playlist
 * ids in the intent. The editor then works on that copy while Party keeps its members until save,
 * and the copy's removal on save, cancel and back is checked by counting playlists with the
 * temporary name.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore.Audio.Playlists;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evlevan.crossdj.MediaTracks.rows;
import static com.evlevan.crossdj.MediaTracks.texts;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A playlist of the collection: edited on a copy (reorder, remove, save, cancel), and songs added to it. */
@RunWith(RobolectricTestRunner.class)
public class EditPlaylistActivityTest {

    /**
     * Provider ids of T0, T1 and T2 in insertion order, which is also their play order 0 to 2 in
     * Party.
     */
    private long[] mTracks = new long[3];
    /**
     * Provider id of Party, compared with the ORIGINAL_PLAYLIST_ID extra of the editor intent.
     */
    private long mParty;
    private CollectionActivity mCollection;

    @Before
    public void setUp() {
        // Must come first: the inserts below need the provider registered, and the collection
        // statics reset from earlier tests.
        MediaTracks.register();
        for (int i = 0; i < 3; i++)
            mTracks[i] = MediaTracks.add("T" + i, "A", "X", 60000, "/music/t" + i + ".mp3");
        mParty = MediaTracks.playlist("Party", mTracks);
        // Blocks until the collection holds as many rows as the media table, so the screen opened
        // next can list all three tracks.
        MediaTracks.sync();
        mCollection = MediaTracks.open(0);
        MediaTracks.section(mCollection, CollectionActivity.PLAYLISTS);
    }

    /**
     * Waits for exactly one row, Party, before any row is touched.
     */
    private ListView playlists() {
        ListView list = mCollection.findViewById(R.id.collection_list);
        rows(list, 1);
        return list;
    }

    private List<String> members(long playlistId) {
        // Sorting by play_order makes the titles follow the playlist order, which is what the
        // reorder and append assertions compare.
        Cursor c = MediaTracks.resolver().query(Playlists.Members.getContentUri("external", playlistId), null, null, null, "play_order");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext())
            titles.add(c.getString(c.getColumnIndexOrThrow("title")));
        c.close();
        return titles;
    }

    /**
     * Zero means the editor deleted its copy; one means a copy is open.
     */
    private int temporaryPlaylists() {
        return MediaTracks.count(Playlists.EXTERNAL_CONTENT_URI, "name = ?", CollectionActivity.TEMP_PLAYLIST_NAME);
    }

    private EditPlaylistActivity edit() {
        // Button 0 makes this a long press on row 0, Party, followed by the first context menu
        // item, which starts the editor for a result.
        MediaTracks.contextItem(playlists(), 0, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(mCollection).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("Party", intent.getStringExtra("playlistName"));
        assertEquals(mParty, intent.getLongExtra(EditPlaylistActivity.ORIGINAL_PLAYLIST_ID, -1));
        assertEquals(1, temporaryPlaylists());
        // The copy starts with Party's members in the same order, so later edits to it can be told
        // apart from Party.
        assertEquals(members(mParty), members(intent.getLongExtra(EditPlaylistActivity.TEMPORARY_PLAYLIST_ID, -1)));
        return Robolectric.buildActivity(EditPlaylistActivity.class, intent).setup().get();
    }

    /** A drag event at height y in the list, carrying the dragged row's position if not null. */
    private static DragEvent drag(int action, float y, Integer position) {
        // The dragged row's position travels as an int extra inside an Intent clip; in these tests
        // only the drop event carries one.
        ClipData data = position == null ? null : ClipData.newIntent("position", new Intent().putExtra("position", position));
        return DragEvent.obtain(action, 10, y, 0, 0, 0, null, data == null ? null : data.getDescription(), data, null, null, false);
    }

    @Test
    public void aCopyIsReorderedByDragAndDropTrimmedAndSavedOverTheOriginal() {
        EditPlaylistActivity editor = edit();
        assertEquals("Edit Party", editor.getActionBar().getTitle());
        ListView list = editor.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("T0", "T1", "T2"), texts(rows(list, 3), MediaTracks.NAME));
        assertEquals("3 tracks", editor.getActionBar().getSubtitle());

        // Gives the list real rows, so getChildAt returns views with a height.
        MediaTracks.layout(list);
        View first = list.getChildAt(0);
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, null));
        // Hovering at mid-height of row 0 gives that row the background color asserted next.
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, first.getHeight() / 2, null));
        assertEquals(0xFF999999, ((ColorDrawable) first.getBackground()).getColor());
        // Dropping the row at position 2 (T2) on row 0 moves it to the top: T0 T1 T2 becomes T2 T0
        // T1.
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, first.getHeight() / 2, 2));
        waitFor(() -> texts(rows(list, 3), MediaTracks.NAME).equals(Arrays.asList("T2", "T0", "T1")));
        // Only the copy changed; Party is untouched until save.
        assertEquals(Arrays.asList("T0", "T1", "T2"), members(mParty));

        MediaTracks.layout(list);
        // Row 1 now holds T0; a down and an up touch on its view with this id remove it, leaving
        // T2 T1.
        View remove = list.getChildAt(1).findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_ActionBar);
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> texts(rows(list, 2), MediaTracks.NAME).equals(Arrays.asList("T2", "T1")));

        // Clicking this view saves: the copy's order is written over Party, the result is
        // RESULT_OK and the copy is deleted.
        editor.findViewById(com.facebook.R.dimen.com_facebook_share_button_text_size).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(Arrays.asList("T2", "T1"), members(mParty));
        assertEquals(0, temporaryPlaylists());
    }

    @Test
    public void cancelAndBackDropTheCopyAndKeepTheOriginal() {
        EditPlaylistActivity editor = edit();
        // Clicking this view cancels: the result is RESULT_CANCELED and the copy is dropped while
        // Party stays as it was.
        editor.findViewById(com.facebook.R.dimen.com_facebook_tooltip_horizontal_padding).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertEquals(0, temporaryPlaylists());

        // A second copy is made and then dropped by back, so after both paths no temporary
        // playlist remains and Party still reads T0 T1 T2.
        edit().onBackPressed();
        assertEquals(0, temporaryPlaylists());
        assertEquals(Arrays.asList("T0", "T1", "T2"), members(mParty));
    }

    @Test
    public void songsAreAddedAtTheEndByATapOrTheirAddButton() {
        // Context item 1 on Party switches the screen to a list of all three songs to add from.
        MediaTracks.contextItem(playlists(), 0, 0, 1);
        ListView songs = mCollection.findViewById(android.R.id.list);
        List<View> rows = rows(songs, 3);
        assertEquals(View.GONE, mCollection.findViewById(com.facebook.R.dimen.highlight_alpha_material_light).getVisibility());
        // Tapping row 1 appends T1 to Party and confirms it with a toast.
        songs.performItemClick(rows.get(1), 1, 1);
        assertEquals("'T1' added to Party", ShadowToast.getTextOfLatestToast());

        MediaTracks.layout(songs);
        // The view with this id in row 0 adds T0 when pressed by a down and an up touch.
        View add = songs.getChildAt(0).findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_Dark);
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Both additions go after the existing members, in the order made: T1, then T0.
        assertEquals(Arrays.asList("T0", "T1", "T2", "T1", "T0"), members(mParty));
    }
}
