/*
 * Robolectric tests that browse the SoundCloud section of the collection screen against remote
 * data seeded in setUp: two tracks, a set holding both and one favourite. Each call to open
 * descends one list level and onBackPressed climbs one back, so every assertion depends on the
 * level reached. The tests check the root entries, track text, BPM, artwork and deck colour, the
 * result intent of a pick, and the span a search puts on a name.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.remixlive.crossdjvirtual.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static com.evlevan.crossdj.MediaTracks.NAME;
import static com.evlevan.crossdj.MediaTracks.rows;
import static com.evlevan.crossdj.MediaTracks.texts;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static com.evlevan.crossdj.ShareTestSupport.COVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SoundCloudBrowseTest {

    /**
     * Used only as findViewById keys for a track row's artist, duration and BPM texts.
     */
    private static final int ARTIST = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize;
    private static final int DURATION = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_FixedSize;
    private static final int BPM = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_MinWidth;

    private CollectionActivity mCollection;
    private ListView mList;

    /**
     * Everything is seeded before MediaTracks.open so the section finds it on its first load. The
     * dj's track lasts 245000 ms, has BPM 124 and uses a PNG from the app's drawables as artwork;
     * Bob's track has neither BPM nor artwork.
     */
    @Before
    public void setUp() throws Exception {
        MediaTracks.register();
        ShareTestSupport.startServices(true);
        JSONObject mine = RemoteApiStandIn.addTrack("dj", "Morning Deep", 245000, 124,
                Files.readAllBytes(Paths.get("src/main/res/drawable/soundcloud_logo.png")));
        JSONObject bobs = RemoteApiStandIn.addTrack("bob", "Bob Beat", 180000, null, null);
        // Bob's track goes first, and the second test expects the set to list it before Morning
        // Deep.
        RemoteApiStandIn.addSet("dj", "Warmup", bobs, mine);
        RemoteApiStandIn.addFavorite("dj", bobs);
        mCollection = MediaTracks.open(1);
        MediaTracks.section(mCollection, CollectionActivity.SOUNDCLOUD);
        mList = (ListView) mCollection.findViewById(R.id.collection_list);
    }

    /**
     * Clicks the row at position, using the position as the item id too, and returns the rows of
     * the level it opens, read for the expected count.
     */
    private List<View> open(List<View> rows, int position, int count) {
        mList.performItemClick(rows.get(position), position, position);
        return rows(mList, count);
    }

    @Test
    public void tracksShowTheirDataArtworkAndDeckColourAndOneLoads() {
        // Root order is fixed: Tracks at 1, Streams at 2, Sets at 3, Favorites at 4.
        List<View> root = rows(mList, 5);
        assertEquals(Arrays.asList("Explore", "Tracks", "Streams", "Sets", "Favorites"), texts(root, NAME));
        ImageView tracksIcon = (ImageView) root.get(1).findViewById(COVER);
        assertEquals(R.drawable.picto_tracks_grand, shadowOf(tracksIcon.getDrawable()).getCreatedFromResId());

        // Tracks holds only the dj's own upload, hence one row.
        View track = open(root, 1, 1).get(0);
        assertEquals("Morning Deep", ((TextView) track.findViewById(NAME)).getText().toString());
        assertEquals("dj", ((TextView) track.findViewById(ARTIST)).getText().toString());
        assertEquals(CollectionUtils.convertTimeToPresentableString(245000, true), ((TextView) track.findViewById(DURATION)).getText().toString());
        // BPM and cover arrive later, so both are polled; the cover's tag ends up as the first
        // track's artwork_url.
        waitFor(() -> "124".equals(((TextView) track.findViewById(BPM)).getText().toString()));
        ImageView cover = (ImageView) track.findViewById(COVER);
        waitFor(() -> RemoteApiStandIn.TRACKS.get(0).optString("artwork_url").equals(cover.getTag()));
        assertTrue(((TransitionDrawable) cover.getDrawable()).findDrawableByLayerId(1) instanceof BitmapDrawable);

        // Marking the first track as loaded on player A and building a fresh row makes the adapter
        // colour its name with player 0's colour.
        CollectionActivity.trackLoadedPlayerAStr = "soundcloud-tracks-1";
        View onDeckA = mList.getAdapter().getView(0, null, mList);
        assertEquals(CrossUtils.getPlayerColor(0), ((TextView) onDeckA.findViewById(NAME)).getCurrentTextColor());

        // Picking it returns RESULT_OK with player 1, the track id, the CollectionCloud table as
        // source and a stream path.
        mList.performItemClick(onDeckA, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(mCollection).getResultCode());
        Intent picked = shadowOf(mCollection).getResultIntent();
        assertEquals(1, picked.getIntExtra("playerIdx", -1));
        assertEquals("soundcloud-tracks-1", picked.getStringExtra(CollectionActivity.TRACK_ID));
        assertEquals(CrossMediaStore.CollectionCloud.TABLE, picked.getStringExtra(CollectionActivity.TRACK_SOURCE));
        assertTrue(picked.getStringExtra(CollectionActivity.TRACK_PATH).contains("/tracks/1/stream"));
    }

    @Test
    public void setsStreamsFavoritesAndASearchWithItsHighlight() throws Exception {
        // A duration in another form than milliseconds is not shown.
        RemoteApiStandIn.TRACKS.get(1).put("duration", "3:00");
        // Sets holds one set; opening it shows both tracks, with Bob Beat's duration blank because
        // of the string put above.
        List<View> root = rows(mList, 5);
        List<View> sets = open(root, 3, 1);
        assertEquals("Warmup", ((TextView) sets.get(0).findViewById(NAME)).getText().toString());
        List<View> tracks = open(sets, 0, 2);
        assertEquals(Arrays.asList("Bob Beat", "Morning Deep"), texts(tracks, NAME));
        assertEquals(Arrays.asList("", CollectionUtils.convertTimeToPresentableString(245000, true)), texts(tracks, DURATION));
        // Back once leads to the one-row set list, and back again to the root.
        mCollection.onBackPressed();
        rows(mList, 1);
        mCollection.onBackPressed();
        root = rows(mList, 5);
        assertEquals(Arrays.asList("Bob Beat"), texts(open(root, 2, 1), NAME));
        mCollection.onBackPressed();
        assertEquals(Arrays.asList("Bob Beat"), texts(open(rows(mList, 5), 4, 1), NAME));
        mCollection.onBackPressed();
        rows(mList, 5);

        // The search item comes from the activity's own menu callbacks. Submitting "beat" leaves
        // one row whose span covers "Beat" in "Bob Beat", characters 4 to 8, so the match ignores
        // case but keeps the title's own letters.
        RoboMenu menu = new RoboMenu(mCollection);
        mCollection.onCreateOptionsMenu(menu);
        mCollection.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());
        ((SearchView) menu.getItem(0).getActionView()).setQuery("beat", true);
        TextView name = (TextView) rows(mList, 1).get(0).findViewById(NAME);
        Spanned highlighted = (Spanned) name.getText();
        ForegroundColorSpan span = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class)[0];
        assertEquals("Beat", highlighted.subSequence(highlighted.getSpanStart(span), highlighted.getSpanEnd(span)).toString());
    }
}
