/*
 * Covers the songs list of CollectionActivity over three tracks inserted in setUp, opened through
 * MediaTracks.open with a player index and awaited with rows. Tests drive the list by row clicks,
 * SearchView queries, the sort popup, engine browse callbacks and the BPM analysis dialog, polling
 * with waitFor where results arrive later. Static state on CollectionActivity and
 * CrossDJApplication, such as deck flags, loaded track ids and the played set, is read by the
 * activity, so each test sets it before opening.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.iabTools.TestBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.evlevan.crossdj.MediaTracks.NAME;
import static com.evlevan.crossdj.MediaTracks.rows;
import static com.evlevan.crossdj.MediaTracks.texts;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The songs section: loading, titles, search, sort, fast-scroll index, picking, deck colours, locks, BPM analysis. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    /**
     * View id of each row's BPM text, read through texts(rows, BPM).
     */
    private static final int BPM = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_MinWidth;
    private long mAlpha, mBravo, mCharlie;
    private CollectionActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        MediaTracks.register();
        // Both static deck flags are cleared so a flag left by a test cannot reach the next.
        CrossDJApplication.deckStateFlags[0] = CrossDJApplication.deckStateFlags[1] = 0;
        mBravo = MediaTracks.add("Bravo", "Zed", "Zeta", 200000, "/music/b.mp3");
        mAlpha = MediaTracks.add("alpha", "Ann", "Ante", 100000, "/music/a.mp3");
        // Inserted out of order, with "alpha" lower case, so a title sort that ignores case is
        // needed to list alpha, Bravo, Charlie.
        mCharlie = MediaTracks.add("Charlie", "Bob", "Beta", 300000, "/music/c.mp3");
        MediaTracks.sync();
    }

    private List<View> open(int playerIdx) {
        mActivity = MediaTracks.open(playerIdx);
        mList = mActivity.findViewById(android.R.id.list);
        // Opens the activity for the given deck and returns the rows once all three are shown.
        return rows(mList, 3);
    }

    private View view(int fbDimenId) {
        return mActivity.findViewById(fbDimenId);
    }

    @Test
    public void songsLoadWithTheirTitlesAndATapReturnsTheTrackToTheDeck() {
        List<View> rows = open(1);
        assertEquals(View.GONE, view(com.facebook.R.dimen.abc_search_view_preferred_width).getVisibility());
        assertEquals(View.VISIBLE, view(com.facebook.R.dimen.abc_seekbar_track_background_height_material).getVisibility());
        assertEquals("Songs", mActivity.getActionBar().getTitle());
        assertEquals("3 tracks", mActivity.getActionBar().getSubtitle());
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), texts(rows, NAME));
        assertEquals("Ann-Ante", texts(rows, android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize).get(0));
        // The subtitle joins artist and album with a hyphen, and 100000 ms is shown as 1:40.
        assertEquals("1:40", texts(rows, android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_FixedSize).get(0));

        mList.performItemClick(rows.get(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent result = shadowOf(mActivity).getResultIntent();
        // The result carries the deck index passed to open, the path and id of alpha, and section
        // 0, and the activity finishes.
        assertEquals(1, result.getIntExtra("playerIdx", -1));
        assertEquals("/music/a.mp3", result.getStringExtra(CollectionActivity.TRACK_PATH));
        assertEquals(String.valueOf(mAlpha), result.getStringExtra(CollectionActivity.TRACK_ID));
        assertEquals(0, result.getBundleExtra("fragmentState").getInt("section"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void searchFiltersOnEachKeystrokeAndAnEmptyBoxClearsIt() {
        open(0);
        SearchView search = (SearchView) view(com.facebook.R.dimen.disabled_alpha_material_light);
        search.setQuery("ZED", false);
        // "ZED" matches Bravo by its artist Zed, in any case, and the filter applies at once.
        assertEquals(Arrays.asList("Bravo"), texts(rows(mList, 1), NAME));
        search.setQuery("har", false);
        // "har" matches only Charlie; waitFor polls until the list holds that one row.
        waitFor(() -> texts(rows(mList, 1), NAME).equals(Arrays.asList("Charlie")));
        // One match gives the singular "1 track".
        assertEquals("1 track", mActivity.getActionBar().getSubtitle());
        search.setQuery("", false);
        // Emptying the query brings back all three rows.
        rows(mList, 3);
    }

    @Test
    public void sortColumnFromThePopupThenTheArrowReversesItWithSections() {
        open(0);
        View arrow = view(com.facebook.R.dimen.highlight_alpha_material_dark);
        // The arrow starts selected; a click deselects it and stores DESC, as checked below.
        assertTrue(arrow.isSelected());
        view(com.facebook.R.dimen.highlight_alpha_material_colored).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView columns = popup.getContentView().findViewById(android.support.v7.appcompat.R.style.TextAppearance_AppCompat_Large);
        assertEquals("Duration", columns.getAdapter().getItem(4));
        // Entry 4 of the popup is Duration, and picking it closes the popup.
        columns.performItemClick(null, 4, 4);
        assertFalse(popup.isShowing());
        // Ascending by duration gives alpha 100 s, Bravo 200 s, Charlie 300 s, and the index
        // sections must be built before they are read.
        waitFor(() -> texts(rows(mList, 3), NAME).equals(Arrays.asList("alpha", "Bravo", "Charlie"))
                && ((SongsAdapter) mList.getAdapter()).getSections() != null);
        // alpha's 100 s falls under the first section, "1 min".
        assertEquals("1 min", ((SongsAdapter) mList.getAdapter()).getSections()[0]);

        arrow.performClick();
        assertFalse(arrow.isSelected());
        waitFor(() -> texts(rows(mList, 3), NAME).equals(Arrays.asList("Charlie", "Bravo", "alpha")));
        assertEquals("DESC", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("sort_orientation_order", null));
        // Reversing stores DESC and column 4 in the default preferences.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("sort_column_index", -1));

        // By BPM, a blank value files its row under N/A.
        ContentValues blank = new ContentValues();
        blank.put("bpm", "");
        // alpha's bpm is set to an empty string in the collection table.
        MediaTracks.resolver().update(CrossMediaStore.Collection.CONTENT_URI, blank, "track_id = ?", new String[]{String.valueOf(mAlpha)});
        view(com.facebook.R.dimen.highlight_alpha_material_colored).performClick();
        columns.performItemClick(null, 3, 3);
        // Sorting by entry 3 must then list " N/A", with its leading space, among the sections.
        waitFor(() -> ((SongsAdapter) mList.getAdapter()).getSections() != null
                && Arrays.asList(((SongsAdapter) mList.getAdapter()).getSections()).contains(" N/A"));
    }

    @Test
    public void aControllerBrowseMovesTheSelection() {
        open(0);
        CrossNativeInterface engine = (CrossNativeInterface) CrossDJApplication.cross;
        engine.notifyListeners(CBTarget.COLLECTION_COMMAND, "browse", 1);
        engine.notifyListeners(CBTarget.COLLECTION_COMMAND, "browse", 1);
        // Two +1 browse steps leave the check on position 1, and one -1 step moves it back to 0;
        // each takes effect once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, mList.getCheckedItemPosition());
        engine.notifyListeners(CBTarget.COLLECTION_COMMAND, "browse", -1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, mList.getCheckedItemPosition());
    }

    private void playTenTracksWithCharlie() {
        CollectionActivity.trackLoadedPlayerAStr = String.valueOf(mAlpha);
        CollectionActivity.trackLoadedPlayerBStr = String.valueOf(mBravo);
        for (int i = 0; i < CollectionActivity.FREE_TRACKS_LIMIT - 1; i++)
            CollectionActivity.trackPlayed.add("other" + i);
        // Charlie's load is then logged; with it, the next test expects tracksLocked once the list
        // opens.
        CrossMediaStore.HistoryTracks.logLoadedTrack(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(CollectionActivity.TRACK_ID, String.valueOf(mCharlie)));
    }

    private static int colour(View row) {
        // Text colour of a row's title.
        return ((TextView) row.findViewById(NAME)).getCurrentTextColor();
    }

    private static int lock(View row) {
        // Visibility of a row's lock view.
        return row.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth).getVisibility();
    }

    @Test
    public void unpaidOnlyPlayedTracksStayOpenOnceTheFreeTracksAreUsed() {
        playTenTracksWithCharlie();
        List<View> rows = open(0);
        assertTrue(CollectionActivity.tracksLocked);
        assertEquals(CrossUtils.getPlayerColor(0), colour(rows.get(0)));
        assertEquals(CrossUtils.getPlayerColor(1), colour(rows.get(1)));
        // Row 0, alpha, is coloured as deck A and row 1, Bravo, as deck B; alpha is locked and
        // disabled while row 2, Charlie, is open and enabled.
        assertEquals(View.VISIBLE, lock(rows.get(0)));
        assertEquals(View.GONE, lock(rows.get(2)));
        assertFalse(mList.getAdapter().isEnabled(0));
        assertTrue(mList.getAdapter().isEnabled(2));
    }

    @Test
    public void withTheUnlimitedTracksPackAllTracksAreOpenAndPlayedOnesGray() {
        TestBilling.markPaid("unlimited_tracks");
        // The purchase is marked and details fetched before opening, so the list opens with
        // tracksLocked false.
        CrossDJApplication.iabManager.getInAppDetailsSync();
        playTenTracksWithCharlie();
        List<View> rows = open(0);
        assertFalse(CollectionActivity.tracksLocked);
        // Charlie, already played, shows gray, no row is locked, and the banner is hidden.
        assertEquals(Color.GRAY, colour(rows.get(2)));
        assertEquals(View.GONE, lock(rows.get(0)));
        assertTrue(mList.getAdapter().isEnabled(0));
        assertEquals(View.GONE, view(com.remixlive.crossdjvirtual.R.id.collection_banner).getVisibility());
    }

    private Dialog analyse() {
        // Clicks the analyse view, and the dialog it opens must be showing.
        view(com.facebook.R.dimen.highlight_alpha_material_light).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private int analysedTracks() {
        // Counts collection rows whose bpm is not null.
        return MediaTracks.count(CrossMediaStore.Collection.CONTENT_URI, "bpm IS NOT NULL");
    }

    @Test
    public void analysingTheListWritesAndShowsEveryBpm() {
        open(0);
        Dialog dialog = analyse();
        // The dialog closes itself when the run ends, by which time all three rows have a bpm.
        waitFor(() -> !dialog.isShowing());
        assertEquals(3, analysedTracks());
        float bpm = CrossDJApplication.cross.getAnalysedBpm();
        // Each row's BPM text must parse to the engine's analysed BPM.
        waitFor(() -> texts(rows(mList, 3), BPM).stream().allMatch(t -> !t.isEmpty() && Float.parseFloat(t) == bpm));
    }

    @Test
    public void whileADeckAnalysesTheDialogWaitsAndCancelStopsTheRun() throws InterruptedException {
        open(0);
        // A nonzero flag on deck 1 makes the dialog show its waiting text, checked below.
        CrossDJApplication.deckStateFlags[1] = 1;
        Dialog dialog = analyse();
        TextView current = dialog.findViewById(com.facebook.R.dimen.abc_dialog_padding_material);
        // Polls at most 200 times, 5 ms apart, running one main-looper task per pass until the
        // dialog shows its waiting text.
        for (int i = 0; i < 200 && !current.getText().toString().equals("Currently Analysing : wait"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Currently Analysing : wait", current.getText().toString());
        CrossDJApplication.deckStateFlags[1] = 0;
        // The flag is cleared first, then the dialog's cancel view is clicked, which closes it.
        dialog.findViewById(com.facebook.R.dimen.abc_disabled_alpha_material_dark).performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds later fewer than three rows have a bpm, so the run stopped early.
        assertTrue(analysedTracks() < 3);
        // The list still shows all three rows.
        rows(mList, 3);
    }
}
