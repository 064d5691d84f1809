package com.evlevan.crossdj;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.evlevan.crossdj.MediaTracks.rows;
import static com.evlevan.crossdj.MediaTracks.texts;
import static com.evlevan.crossdj.MediaTracks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BPM analysis of the song list: its dialog, the BPMs written and shown, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class SongsAnalysisTest {

    private static final int BPM = android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_MinWidth;
    private CollectionActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        MediaTracks.register();
        CrossDJApplication.deckStateFlags[0] = CrossDJApplication.deckStateFlags[1] = 0;
        MediaTracks.add("One", "A", "X", 60000, "/music/1.mp3");
        MediaTracks.add("Two", "A", "X", 60000, "/music/2.mp3");
        MediaTracks.sync();
        mActivity = MediaTracks.open(0);
        mList = mActivity.findViewById(android.R.id.list);
        rows(mList, 2);
    }

    private Dialog analyse() {
        mActivity.findViewById(com.facebook.R.dimen.highlight_alpha_material_light).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private int analysedTracks() {
        return MediaTracks.count(CrossMediaStore.Collection.CONTENT_URI, "bpm IS NOT NULL");
    }

    @Test
    public void analysingTheListWritesAndShowsEveryBpm() {
        Dialog dialog = analyse();
        waitFor(() -> !dialog.isShowing());
        assertEquals(2, analysedTracks());
        String bpm = String.valueOf(CrossDJApplication.cross.getAnalysedBpm());
        waitFor(() -> texts(rows(mList, 2), BPM).equals(Arrays.asList(bpm, bpm)));
    }

    @Test
    public void whileADeckAnalysesTheDialogWaitsAndCancelStopsTheRun() throws InterruptedException {
        CrossDJApplication.deckStateFlags[1] = 1;
        Dialog dialog = analyse();
        TextView current = dialog.findViewById(com.facebook.R.dimen.abc_dialog_padding_material);
        for (int i = 0; i < 200 && !current.getText().toString().equals("Currently Analysing : wait"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Currently Analysing : wait", current.getText().toString());
        CrossDJApplication.deckStateFlags[1] = 0;
        dialog.findViewById(com.facebook.R.dimen.abc_disabled_alpha_material_dark).performClick();
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(analysedTracks() < 2);
        rows(mList, 2);
    }
}
