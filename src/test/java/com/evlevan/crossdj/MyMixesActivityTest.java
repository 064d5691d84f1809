/*
 * Drives the My Mixes screen under Robolectric against the app's mix provider. It covers three
 * paths: a mix recorded from the main screen's more panel, preview playback, and cover photos.
 * Results are handed back by hand: the result intent is read from the finishing activity's shadow
 * and fed to the caller's shadow. Each test checks the visible row, then the effect in the engine
 * or the provider, and the extras handed back.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static com.evlevan.crossdj.EngineTestSupport.settle;
import static com.evlevan.crossdj.ShareTestSupport.PLAY;
import static com.evlevan.crossdj.ShareTestSupport.addMix;
import static com.evlevan.crossdj.ShareTestSupport.file;
import static com.evlevan.crossdj.ShareTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MyMixesActivityTest {

    /**
     * Reads one column of the first row the My Mixes provider returns. Each test keeps that row as
     * the mix it works on. With no rows, moveToFirst fails and getString throws, so call it only
     * after a mix exists. The try block closes the cursor.
     */
    private static String mix(String column) {
        try (Cursor mix = MediaTracks.resolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null)) {
            mix.moveToFirst();
            return mix.getString(mix.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void aRecordedMixIsListedAndLoadsIntoTheChosenDeck() {
        // Marks the recording product as bought before the main screen starts, so the record
        // button sees it.
        TestBilling.markPaid("unlimited_record");
        CrossDJActivity main = EngineTestSupport.startMain();
        main.findViewById(R.id.more_button).performClick();
        // Lets the more panel open before its buttons are clicked.
        settle(500);
        main.mMoreView.findViewById(R.id.recordButtonId).performClick();
        settle(1500);
        // The first click started a recording and this one, 1.5 simulated seconds later, stops it.
        main.mMoreView.findViewById(R.id.recordButtonId).performClick();
        main.mMoreView.findViewById(R.id.myMixesButtonId).performClick();
        // My Mixes is asked for a result, and the test builds it from that very intent so the
        // screen sees the same extras.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        MyMixesActivity myMixes = Robolectric.buildActivity(MyMixesActivity.class, open.intent).setup().get();

        View row = row(myMixes, 0);
        assertEquals(mix("title"), ((TextView) row.findViewById(ShareTestSupport.TITLE)).getText().toString());
        ListView list = (ListView) myMixes.findViewById(android.R.id.list);
        // Selecting the row opens a deck choice, and item 1 is deck B, as the check on
        // trackLoadedPlayerBStr shows.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(myMixes.isFinishing());
        // The main screen gets the result and loads deck B with the id "mix-" plus the provider
        // row id, and with the file path from _data.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(myMixes).getResultIntent());
        assertEquals("mix-" + mix("_id"), CollectionActivity.trackLoadedPlayerBStr);
        assertEquals(mix("_data"), shadowOf(myMixes).getResultIntent().getStringExtra(CollectionActivity.TRACK_PATH));
    }

    @Test
    public void playPreviewsAMixAndStopsItAndAnUnplayableOneIsSaid() throws Exception {
        // Row 0 turns out to be Preview mix and row 1 Broken mix, as the toast on row 1 shows.
        addMix("Broken mix", null);
        addMix("Preview mix", null);
        // MediaInfo gives the preview a 95000 ms duration and no preparation delay. The broken
        // file throws IOException when it is set as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("Preview mix").getPath()), new ShadowMediaPlayer.MediaInfo(95000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(file("Broken mix").getPath()), new IOException("unreadable"));
        ActivityController<MyMixesActivity> controller = Robolectric.buildActivity(MyMixesActivity.class).setup();
        MyMixesActivity myMixes = controller.get();

        row(myMixes, 0).findViewById(PLAY).performClick();
        // The activity's player, read by reflection, must really be playing, not just drawn as
        // selected.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(myMixes, "mPreview")).isPlaying());
        assertTrue(row(myMixes, 0).findViewById(PLAY).isSelected());
        // A second press on the same row stops the preview.
        row(myMixes, 0).findViewById(PLAY).performClick();
        assertFalse(row(myMixes, 0).findViewById(PLAY).isSelected());
        row(myMixes, 0).findViewById(PLAY).performClick();
        // Pausing the activity while a preview plays clears the row's selected state.
        controller.pause();
        assertFalse(row(myMixes, 0).findViewById(PLAY).isSelected());
        // An unplayable file shows the toast and leaves its button unselected.
        row(myMixes, 1).findViewById(PLAY).performClick();
        assertEquals("Cannot play this mix", ShadowToast.getTextOfLatestToast());
        assertFalse(row(myMixes, 1).findViewById(PLAY).isSelected());
    }

    @Test
    public void theCoverTakesAPhoto() throws Exception {
        MediaTracks.register();
        // Opens My Mixes with a mix named Cover mix and clicks its cover view. This shows a dialog
        // whose item 1 asks for a camera photo.
        MyMixesActivity myMixes = ShareTestSupport.openFromRow("Cover mix", ShareTestSupport.COVER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult capture = shadowOf(myMixes).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The path comes from the Uri the screen put in EXTRA_OUTPUT. Writing one byte there acts
        // as the camera's photo file.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), new byte[]{1});
        // An OK result with an empty intent is enough, since the stored cover_art is the output
        // path and nothing from the result intent.
        shadowOf(myMixes).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), mix("cover_art"));
    }
}
