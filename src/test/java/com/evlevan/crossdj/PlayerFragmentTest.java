/*
 * Runs the two decks through the main screen under Robolectric. It covers loading from the
 * collection or from My Mixes extras, transport buttons, the media button, jog scratching, the
 * beatmatcher and its grid editor, the sampler and the page switches. Tests start the screen with
 * EngineTestSupport.startMain and act on views inside each deck's player area. They then check
 * both the views and what the engine reports for player state and parameters. Activity results are
 * passed back through the shadows by hand.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static com.evlevan.crossdj.EngineTestSupport.settle;
import static com.evlevan.crossdj.EngineTestSupport.startMain;
import static com.evlevan.crossdj.EngineTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The decks through the main screen: loading, transport, jog, beatmatcher, grid, sampler, pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlayerFragmentTest {

    /** The decks' states live as long as the process, here longer than one test. */
    @Before
    public void emptyDecks() {
        // In these tests 0 is the flag of an empty deck, as the untouched deck B shows after deck
        // A loads.
        Arrays.fill(CrossDJApplication.deckStateFlags, 0);
    }

    private static CrossNativeInterface engine() {
        return (CrossNativeInterface) CrossDJApplication.cross;
    }

    /**
     * Looks the id up inside one deck's player area, so the same id gives deck 0's or deck 1's
     * view.
     */
    private static View view(CrossDJActivity main, int deck, int id) {
        return main.getPlayerFragment(deck).getPlayerAreaView().findViewById(id);
    }

    private static String text(CrossDJActivity main, int deck, int id) {
        return ((TextView) view(main, deck, id)).getText().toString();
    }

    /** The extras My Mixes gives a deck, handed on as CrossDJActivity does. */
    private static void load(CrossDJActivity main, int deck, String title) {
        // The track id is "mix-" plus the deck index. The 10 ms wait after it is the one after
        // which the first test sees the deck flag go from 1 to 2.
        main.loadTrackInDeck(new Intent().putExtra(CollectionActivity.TRACK_ID, "mix-" + deck)
                .putExtra(CollectionActivity.TRACK_PATH, "/mixes/" + title + ".wav")
                .putExtra(CollectionActivity.TRACK_TITLE, title)
                .putExtra(CollectionActivity.TRACK_ARTIST, "DJ")
                .putExtra(CollectionActivity.TRACK_DURATION, 60000L), deck);
        settle(10);
    }

    /** Runs the collection the main screen asked for and hands its answer back. */
    private static CollectionActivity pickFirstSong(CrossDJActivity main, ShadowActivity.IntentForResult request) {
        // The collection is built from the main screen's own request intent, so it sees the deck
        // index put there.
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request.intent).setup().get();
        ListView list = collection.findViewById(android.R.id.list);
        List<View> rows = MediaTracks.rows(list, 1);
        // Clicking row 0 picks the first song and sets the collection's result intent.
        list.performItemClick(rows.get(0), 0, 0);
        return collection;
    }

    @Test
    public void theCollectionButtonLoadsThePickedTrackIntoItsDeck() {
        MediaTracks.register();
        // The id is kept to check that deck A records this media row id as its loaded track.
        long id = MediaTracks.add("Intro", "Ann", "First", 180000, "/music/intro.mp3");
        MediaTracks.sync();
        CrossDJActivity main = startMain();

        // Deck A's collection button asks for a result with PlayerIdx 0.
        view(main, 0, R.id.collection_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CollectionActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(0, request.intent.getIntExtra("PlayerIdx", -1));
        CollectionActivity collection = pickFirstSong(main, request);

        // Right after the result, the flag is 1 and the title, artist, notification text, media
        // button target, history row and saved fragment state are already set. After 10 ms the
        // flag is 2 and deck B is still empty.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        assertEquals(1, CrossDJApplication.deckStateFlags[0]);
        assertEquals("Intro", text(main, 0, R.id.deck_title));
        assertEquals("Ann", text(main, 0, R.id.deck_artist));
        assertEquals(String.valueOf(id), CollectionActivity.trackLoadedPlayerAStr);
        assertEquals("Intro", CrossDJActivity.notificationText);
        assertSame(main.getPlayerFragment(0), MediaControlIntentReceiver.playerFragment);
        assertEquals(1, MediaTracks.count(CrossMediaStore.HistoryTracks.CONTENT_URI, "title = ?", "Intro"));
        assertNotNull(PlayerFragment.fragmentState);
        settle(10);
        assertEquals(2, CrossDJApplication.deckStateFlags[0]);
        assertEquals(0, CrossDJApplication.deckStateFlags[1]);
        assertEquals("No track", text(main, 1, R.id.deck_title));
    }

    @Test
    public void theEngineBrowseCommandOpensTheCollectionWhoseTrackGoesToTheChosenDeck() {
        MediaTracks.register();
        MediaTracks.add("Outro", "Bob", "Last", 120000, "/music/outro.mp3");
        MediaTracks.sync();
        CrossDJActivity main = startMain();

        // The engine's browse command with 1 opens the collection under MY_MIX_REQUEST_CODE with
        // PlayerIdx 10. The deck is chosen afterwards.
        engine().notifyListeners(CBTarget.COLLECTION_COMMAND, "browse", 1);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CrossDJActivity.MY_MIX_REQUEST_CODE, request.requestCode);
        assertEquals(10, request.intent.getIntExtra("PlayerIdx", -1));
        CollectionActivity collection = pickFirstSong(main, request);
        // Picking the song asks for a deck, and item 1 is deck B, which ends up with Outro.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        settle(10);
        assertEquals("Outro", text(main, 1, R.id.deck_title));
        assertEquals(2, CrossDJApplication.deckStateFlags[1]);
        assertEquals(0, CrossDJApplication.deckStateFlags[0]);
    }

    @Test
    public void aLongPressChoiceFromDeckBsCollectionLoadsDeckA() {
        MediaTracks.register();
        MediaTracks.add("Intro", "Ann", "First", 180000, "/music/intro.mp3");
        MediaTracks.sync();
        CrossDJActivity main = startMain();
        // Deck B's collection is opened, but the long-press menu choice on row 0 loads deck A and
        // leaves B empty.
        view(main, 1, R.id.collection_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, request.intent).setup().get();
        ListView list = collection.findViewById(android.R.id.list);
        MediaTracks.rows(list, 1);
        MediaTracks.contextItem(list, 0, 0, 0);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(collection).getResultIntent());
        assertEquals("Intro", text(main, 0, R.id.deck_title));
        assertEquals("No track", text(main, 1, R.id.deck_title));
    }

    @Test
    public void transportButtonsReachTheEngineAndFollowItsState() {
        final int[] downBeats = {0, 0};
        // An anonymous engine counts downbeats per deck instead of passing them on. It is set
        // before the main screen starts.
        CrossDJApplication.cross = new CrossNativeInterface(RuntimeEnvironment.getApplication()) {
            @Override
            public void setMasterDownBeat(int playerIdx) {
                downBeats[playerIdx]++;
            }
        };
        CrossDJActivity main = startMain();
        load(main, 0, "Groove");
        PlayerFragment deckA = main.getPlayerFragment(0);

        // Play sets the engine to PLAY, selects the button and puts the title into the
        // notification text.
        view(main, 0, R.id.button_play).performClick();
        assertEquals(PlayerState.PLAY, engine().getPlayerState(0));
        assertTrue(deckA.isPlaying());
        assertTrue(view(main, 0, R.id.button_play).isSelected());
        assertEquals("Groove", CrossDJActivity.notificationText);

        // Sync toggles: the first click sets SYNC to 1.0 and selects the button, and the second
        // deselects it.
        view(main, 0, R.id.button_sync).performClick();
        assertEquals(1.0, engine().getPlayerParameter(0, PlayerParameter.SYNC), 0);
        assertTrue(view(main, 0, R.id.button_sync).isSelected());
        view(main, 0, R.id.button_sync).performClick();
        assertFalse(view(main, 0, R.id.button_sync).isSelected());

        // Pausing also clears the notification text.
        view(main, 0, R.id.button_play).performClick();
        assertEquals(PlayerState.PAUSE, engine().getPlayerState(0));
        assertFalse(deckA.isPlaying());
        assertEquals(null, CrossDJActivity.notificationText);

        // Cue selects its button and hides sync. The downbeat button then counts one for deck 0
        // and none for deck 1.
        view(main, 0, R.id.button_cue).performClick();
        assertEquals(PlayerState.CUE, engine().getPlayerState(0));
        assertTrue(view(main, 0, R.id.button_cue).isSelected());
        assertFalse(view(main, 0, R.id.button_sync).isShown());
        view(main, 0, R.id.master_downbeat_button).performClick();
        assertEquals(1, downBeats[0]);
        assertEquals(0, downBeats[1]);
    }

    @Test
    public void aMediaButtonPlaysOrPausesTheDeckLastLoaded() {
        CrossDJActivity main = startMain();
        load(main, 0, "First");
        load(main, 1, "Second");
        // The broadcast targets MediaControlIntentReceiver with a play/pause key-down event.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(main, MediaControlIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

        // The receiver acts on deck B, the one loaded last. The first broadcast plays it and
        // leaves A stopped, and the second pauses it.
        main.sendBroadcast(button);
        settle(10);
        assertTrue(main.getPlayerFragment(1).isPlaying());
        assertFalse(main.getPlayerFragment(0).isPlaying());
        main.sendBroadcast(button);
        settle(10);
        assertEquals(PlayerState.PAUSE, engine().getPlayerState(1));
    }

    @Test
    public void aScratchOnAReadyDeckShowsTheBeatmatcherUntilASecondAfterRelease() {
        CrossDJActivity main = startMain();
        View jog = view(main, 0, R.id.jogwheel);
        View beatmatcher = main.findViewById(R.id.beatmatcher_layout);
        // On an empty deck, a jog touch does not show the beatmatcher.
        touch(jog, MotionEvent.ACTION_DOWN, 10, 10);
        touch(jog, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(beatmatcher.isShown());

        load(main, 0, "Scratch");
        touch(jog, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging across the loaded deck's jog scratches: SCRATCH goes above 0, the beatmatcher
        // shows and deck A's top area hides.
        touch(jog, MotionEvent.ACTION_MOVE, jog.getWidth() - 10, 10);
        assertTrue(beatmatcher.isShown());
        assertFalse(view(main, 0, R.id.deck_top_layout).isShown());
        assertTrue(engine().getPlayerParameter(0, PlayerParameter.SCRATCH) > 0);
        touch(jog, MotionEvent.ACTION_UP, jog.getWidth() - 10, 10);
        // The beatmatcher stays until exactly one second after release: it is shown at 999 ms and
        // gone at 1000 ms, when deck B's top area shows again.
        settle(999);
        assertTrue(beatmatcher.isShown());
        settle(1);
        assertFalse(beatmatcher.isShown());
        assertTrue(view(main, 1, R.id.deck_top_layout).isShown());
    }

    @Test
    public void theSyncMeterSwitchesToTheBeatmatcherWhereTheGridEditorReachesTheEngine() {
        CrossDJActivity main = startMain();
        load(main, 0, "Grid");
        View meter = main.findViewById(R.id.sync_meter);
        // A release on the sync meter toggles the beatmatcher. With it shown, deck A's sync layout
        // is visible and deck B's stays hidden.
        touch(meter, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(main.findViewById(R.id.beatmatcher_layout).isShown());
        assertFalse(view(main, 0, R.id.deck_top_layout).isShown());
        assertFalse(view(main, 1, R.id.sync_layout).isShown());

        View gridToggle = view(main, 0, R.id.sync_layout);
        assertTrue(gridToggle.isShown());
        // The sync layout works as the toggle for the grid editor.
        gridToggle.performClick();
        View grid = view(main, 0, R.id.deck_edit_beatgrid);
        assertTrue(grid.isShown());
        View shiftRight = grid.findViewById(com.facebook.R.dimen.com_facebook_button_login_corner_radius);
        // Shift right sends MOVE_BEAT_GRID 5.0 on the press itself, and the release ends editing
        // with -1.0.
        touch(shiftRight, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(5.0, engine().getPlayerParameter(0, PlayerParameter.MOVE_BEAT_GRID), 0);
        touch(shiftRight, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(-1.0, engine().getPlayerParameter(0, PlayerParameter.END_EDITING_BEAT_GRID), 0);

        // A second release on the meter hides the beatmatcher, the sync layout and the grid, and
        // shows deck A's top again.
        touch(meter, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(main.findViewById(R.id.beatmatcher_layout).isShown());
        assertTrue(view(main, 0, R.id.deck_top_layout).isShown());
        assertFalse(gridToggle.isShown());
        assertFalse(grid.isShown());
    }

    @Test
    public void theSamplerButtonSlidesTheSamplerInAndOut() {
        CrossDJActivity main = startMain();
        View samplerButton = view(main, 1, R.id.sampler_button);
        // Each slide gets 300 ms to finish. The sampler replaces deck B's jog while deck A keeps
        // its own.
        samplerButton.performClick();
        settle(300);
        assertTrue(samplerButton.isSelected());
        assertTrue(view(main, 1, R.id.sampler_area).isShown());
        assertFalse(view(main, 1, R.id.jogwheel_layout).isShown());
        assertTrue(view(main, 0, R.id.jogwheel_layout).isShown());

        // Closing slides the jog back and hides the sample frame.
        samplerButton.performClick();
        settle(300);
        assertTrue(view(main, 1, R.id.jogwheel_layout).isShown());
        assertFalse(view(main, 1, R.id.sample_frame).isShown());
    }

    @Test
    public void theLocMixAndFxSwitchesChangeBothDecksPage() {
        CrossDJActivity main = startMain();
        CrossAnimator left = (CrossAnimator) view(main, 0, R.id.sliding_overlay_context);
        CrossAnimator right = (CrossAnimator) view(main, 1, R.id.sliding_overlay_context);
        // Each pair is a switch id and the child index that both decks' animators must show after
        // it. A second fx press moves from child 2 to child 3.
        int[][] steps = {{R.id.loc_button, 0}, {R.id.mix_button, 1}, {R.id.fx_button, 2}, {R.id.fx_button, 3}};
        for (int[] step : steps) {
            main.findViewById(step[0]).performClick();
            settle(300);
            assertEquals(step[1], left.getDisplayedChild());
            assertEquals(step[1], right.getDisplayedChild());
            assertTrue(left.getCurrentView().isShown());
        }
        // Child 1 is the mixer page, and the jog stays visible whatever the page.
        assertTrue(left.getChildAt(1) instanceof MixerView);
        assertTrue(view(main, 0, R.id.jogwheel).isShown());
    }

    @Test
    public void whileRecordingTrackStartsAndStopsReachTheMorePanelLog() {
        CrossDJActivity main = startMain();
        load(main, 0, "Opener");
        // Play before recording, then the recorder reports 1, then cue, then the recorder reports
        // 0, then play again.
        view(main, 0, R.id.button_play).performClick();
        engine().notifyListeners(CBTarget.RECORDER, "state", 1);
        view(main, 0, R.id.button_cue).performClick();
        engine().notifyListeners(CBTarget.RECORDER, "state", 0);
        view(main, 0, R.id.button_play).performClick();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Mix Tracks List");
        // Only two entries are expected over those steps, a start line ending with the title and
        // artist and then a stop line, so the play after the recorder reports 0 adds none.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.startsWith("Start Time : ") && logs.get(0).msg.endsWith(" - Opener - DJ"));
        assertTrue(logs.get(1).msg.startsWith("Stop Time : "));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void onATabletThePitchFaderMovesTheDeckPitchWithinTheSetRange() {
        // A range of 8 means a touch at the top of the fader gives +0.08. In the linear fit the
        // next check shows, the bottom would be -0.08.
        EngineTestSupport.prefs().edit().putInt("pitch_slider_range", 8).commit();
        CrossDJActivity main = startMain();
        View pitch = view(main, 1, R.id.pitch_view);
        touch(pitch, MotionEvent.ACTION_DOWN, 5, 0);
        assertEquals(0.08, engine().getPlayerParameter(1, PlayerParameter.PITCH), 1e-9);
        // At three quarters of the height, 0.08 - 0.75 × 0.16 = -0.04, while deck A's pitch stays
        // 0.
        touch(pitch, MotionEvent.ACTION_MOVE, 5, pitch.getHeight() * 3 / 4f);
        assertEquals(-0.04, engine().getPlayerParameter(1, PlayerParameter.PITCH), 1e-9);
        assertEquals(0.0, engine().getPlayerParameter(0, PlayerParameter.PITCH), 0);
    }
}
