/*
 * Checks the albums, artists, folders and history sections of CollectionActivity over three
 * one-minute tracks: One and Two by Ann on albums Ante and Bis, Three by Bob on Ceta, in folders
 * under /music/ann and /music/bob. setUp writes an 8 by 8 PNG as Ante's album art and opens the
 * activity for deck 0; each test switches section with MediaTracks.section, awaits rows with
 * rows(view, n) and reads their text with texts(rows, id).
 */
package com.evlevan.crossdj;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static com.evlevan.crossdj.MediaTracks.rows;
import static com.evlevan.crossdj.MediaTracks.texts;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums and artists grids, folder browsing and the history sessions of the collection. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSectionsTest {

    /**
     * View ids of a grid cell's first and second line of text.
     */
    private static final int PRIMARY = com.facebook.R.dimen.notification_right_icon_size;
    private static final int SECONDARY = com.facebook.R.dimen.notification_small_icon_background_padding;
    private long mOne, mThree;
    private CollectionActivity mActivity;

    @Before
    public void setUp() throws Exception {
        MediaTracks.register();
        mOne = MediaTracks.add("One", "Ann", "Ante", 60000, "/music/ann/ante/one.mp3");
        MediaTracks.add("Two", "Ann", "Bis", 60000, "/music/ann/bis/two.mp3");
        mThree = MediaTracks.add("Three", "Bob", "Ceta", 60000, "/music/bob/three.mp3");
        File art = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ante.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            // An 8 by 8 PNG is written to the cache; that width is how the albums test recognises
            // it as Ante's cover.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
        // Ante's album row points at the PNG through ALBUM_ART.
        MediaTracks.resolver().update(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, values, "album = ?", new String[]{"Ante"});
        // The library is synced before the activity opens.
        MediaTracks.sync();
        mActivity = MediaTracks.open(0);
    }

    private AbsListView grid() {
        return mActivity.findViewById(R.id.collection_grid);
    }

    private ListView list() {
        return mActivity.findViewById(R.id.collection_list);
    }

    private List<String> songs(int n) {
        return texts(rows(mActivity.findViewById(android.R.id.list), n), MediaTracks.NAME);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumsGridOpensAnAlbumsSongsAndBackReturns() {
        MediaTracks.section(mActivity, CollectionActivity.ALBUMS);
        List<View> albums = rows(grid(), 3);
        // The three albums are listed by name, and Ante's second line is its artist, Ann.
        assertEquals(Arrays.asList("Ante", "Bis", "Ceta"), texts(albums, PRIMARY));
        assertEquals("Ann", texts(albums, SECONDARY).get(0));
        ImageView cover = albums.get(0).findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
        // Covers load later, so waitFor polls until the cell shows the 8 px wide bitmap.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 8);
        grid().performItemClick(albums.get(0), 0, grid().getAdapter().getItemId(0));
        assertEquals(Arrays.asList("One"), songs(1));
        // Picking Ante lists its one song and makes the album name the title.
        assertEquals("Ante", mActivity.getActionBar().getTitle());
        mActivity.onBackPressed();
        // Back returns to the albums grid.
        assertEquals(View.VISIBLE, grid().getVisibility());
    }

    @Test
    public void artistsGridCountsAlbumsFadesInACoverAndOpensTheSongs() {
        MediaTracks.section(mActivity, CollectionActivity.ARTISTS);
        List<View> artists = rows(grid(), 2);
        assertEquals(Arrays.asList("Ann", "Bob"), texts(artists, PRIMARY));
        // The second line counts each artist's albums, "1 albums" for Bob.
        assertEquals(Arrays.asList("2 albums", "1 albums"), texts(artists, SECONDARY));
        ImageView cover = artists.get(0).findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
        // The cover fades in through a TransitionDrawable whose layer 1 becomes a bitmap once it
        // loads.
        waitFor(() -> ((TransitionDrawable) cover.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
        grid().performItemClick(artists.get(0), 0, grid().getAdapter().getItemId(0));
        // Picking Ann lists her songs, One and Two.
        assertEquals(Arrays.asList("One", "Two"), songs(2));
    }

    @Test
    public void foldersListSubFoldersWithCountsThenTracksAndATrackIsPicked() {
        MediaTracks.section(mActivity, CollectionActivity.FOLDERS);
        List<View> folders = rows(list(), 2);
        assertEquals(Arrays.asList("ann", "bob"), texts(folders, R.id.name));
        // At /music/, ann holds two folders and no audio file, bob no folder and one audio file.
        assertEquals(Arrays.asList("2 folders , No audio file", "No folder , 1 audio file"), texts(folders, R.id.textFile));
        assertEquals("/music/", mActivity.getActionBar().getSubtitle());
        list().performItemClick(folders.get(1), 1, 1);
        List<View> tracks = rows(list(), 1);
        // Inside bob the track row shows "Bob - Ceta" and, without a bpm, " N/A".
        assertEquals("Bob - Ceta", texts(tracks, R.id.textFile).get(0));
        assertEquals(" N/A", texts(tracks, R.id.bpm).get(0));
        mActivity.onBackPressed();
        // Back returns to the two folders of /music/.
        assertEquals(Arrays.asList("ann", "bob"), texts(rows(list(), 2), R.id.name));
        list().performItemClick(null, 1, 1);
        rows(list(), 1);
        // Items are picked by position with no row view.
        list().performItemClick(null, 0, 0);
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals("/music/bob/three.mp3", result.getStringExtra(CollectionActivity.TRACK_PATH));
        // Picking the track returns Three's path and id.
        assertEquals(String.valueOf(mThree), result.getStringExtra(CollectionActivity.TRACK_ID));
    }

    @Test
    public void whileTracksAreLockedAFolderPicksOnlyAPlayedTrack() {
        for (int i = 0; i < CollectionActivity.FREE_TRACKS_LIMIT; i++)
            CollectionActivity.trackPlayed.add("other" + i);
        // The activity is reopened after the played set reaches FREE_TRACKS_LIMIT, so it opens
        // with tracks locked.
        mActivity = MediaTracks.open(0);
        MediaTracks.section(mActivity, CollectionActivity.FOLDERS);
        list().performItemClick(null, 1, 1);
        rows(list(), 1);
        list().performItemClick(null, 0, 0);
        // Three is not played, so picking it leaves the activity open.
        assertFalse(mActivity.isFinishing());
        CollectionActivity.trackPlayed.add(String.valueOf(mThree));
        list().performItemClick(null, 0, 0);
        // Once Three is in the played set, the same pick finishes the activity.
        assertTrue(mActivity.isFinishing());
    }

    private static Intent loaded(long trackId, String title, String source) {
        // Builds a load intent for the history: id, title, artist Ann, path /music/ plus title,
        // 61000 ms and a source.
        return new Intent().putExtra(CollectionActivity.TRACK_ID, String.valueOf(trackId)).putExtra(CollectionActivity.TRACK_TITLE, title)
                .putExtra(CollectionActivity.TRACK_ARTIST, "Ann").putExtra(CollectionActivity.TRACK_PATH, "/music/" + title)
                .putExtra(CollectionActivity.TRACK_DURATION, 61000L).putExtra(CollectionActivity.TRACK_SOURCE, source);
    }

    @Test
    public void historyShowsTheRecordedSessionAndItsTracksWithTheirSource() {
        CrossMediaStore.HistoryTracks.logLoadedTrack(mActivity, loaded(mOne, "One", null));
        // One has no source; Cloud, id 42, has the cloud table as source and is labelled
        // "SoundCloud" below.
        CrossMediaStore.HistoryTracks.logLoadedTrack(mActivity, loaded(42, "Cloud", CrossMediaStore.CollectionCloud.TABLE));
        ContentValues mix = new ContentValues();
        mix.put("title", "Mix");
        // A MyMixes row exists here and the session's itemImage is visible; the next test, without
        // one, expects it gone.
        MediaTracks.resolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        MediaTracks.section(mActivity, CollectionActivity.HISTORY);
        List<View> sessions = rows(list(), 1);
        assertEquals(View.VISIBLE, sessions.get(0).findViewById(R.id.itemImage).getVisibility());

        list().performItemClick(sessions.get(0), 0, list().getItemIdAtPosition(0));
        List<View> tracks = rows(list(), 2);
        // Tracks are numbered 1 and 2 in the order their loads were logged.
        assertEquals(Arrays.asList("1", "2"), texts(tracks, R.id.name));
        assertEquals(Arrays.asList("One", "Cloud"), texts(tracks, R.id.textFile));
        assertEquals(Arrays.asList("", "SoundCloud"), texts(tracks, R.id.fromWhere));
        // 61000 ms is shown as 1:01.
        assertEquals("1:01", ((TextView) tracks.get(0).findViewById(R.id.duration)).getText().toString());
        list().performItemClick(tracks.get(0), 0, 0);
        // Picking a history track returns its logged path.
        assertEquals("/music/One", shadowOf(mActivity).getResultIntent().getStringExtra(CollectionActivity.TRACK_PATH));
    }

    @Test
    public void aSessionsMenuButtonOpensItsMenuToDeleteIt() {
        CrossMediaStore.HistoryTracks.logLoadedTrack(mActivity, loaded(mOne, "One", null));
        MediaTracks.section(mActivity, CollectionActivity.HISTORY);
        List<View> sessions = rows(list(), 1);
        assertEquals(View.GONE, sessions.get(0).findViewById(R.id.itemImage).getVisibility());
        // The session's actionButton menu item empties the list.
        MediaTracks.contextItem(list(), 0, R.id.actionButton, 0);
        rows(list(), 0);
        // Runs posted work before the history table is checked for zero rows.
        ShadowLooper.idleMainLooper();
        assertTrue(MediaTracks.count(CrossMediaStore.HistoryTracks.CONTENT_URI, null) == 0);
    }
}
