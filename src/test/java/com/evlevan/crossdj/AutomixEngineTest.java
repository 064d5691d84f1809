/*
 * Checks automix through the More panel's buttons: each test fills the automix playlist with
 * one-minute tracks, starts CrossDJActivity with the More panel open, taps the automix button and
 * then drives playback by posting engine position callbacks and advancing the main looper's clock.
 * Assertions read deck titles, player states, the crossfader value, toasts and the crossfader
 * thumb's drawn colours. setUp resets static state that outlives each activity, and tests set up
 * the playlist and billing before startMain, and call startMain before tapAutomix.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.MediaStore.Audio.Playlists;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerState;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automix from the More panel's buttons, on the automix playlist of the media library stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AutomixEngineTest {

    private CrossDJActivity mMain;
    private CrossInstanceAbstraction mEngine;

    @Before
    public void setUp() {
        // deckStateFlags is static and so survives from one test to the next; clearing it keeps
        // one test's deck flags from reaching the next.
        Arrays.fill(CrossDJApplication.deckStateFlags, 0);
        // AutomixController is a singleton, so an automix left running or shuffled by an earlier
        // test is stopped and unshuffled here.
        AutomixController.getInstance().stopPlaylist();
        AutomixController.getInstance().setShuffle(false);
        MediaTracks.register();
    }

    /** One minute tracks in the automix playlist, in this order. */
    private long[] automixPlaylist(String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Each track lasts 60000 ms, the length nearTheEnd's 0.95 position is worked out
            // against, with a path built from its title.
            ids[i] = MediaTracks.add(titles[i], "Artist", "Album", 60000, "/music/" + titles[i] + ".mp3");
        }
        // The ids are written as the playlist named PLAYLIST_NAME, in the order of the titles
        // given.
        MediaTracks.playlist(AutomixController.PLAYLIST_NAME, ids);
        return ids;
    }

    private void startMain() {
        mMain = Robolectric.setupActivity(CrossDJActivity.class);
        // The engine is read from the application once the activity is set up, and later cast to
        // CrossNativeInterface to post callbacks.
        mEngine = CrossDJApplication.cross;
        mMain.findViewById(R.id.more_button).performClick();
        // Advances the clock 500 ms so work posted while the More panel opens has run before its
        // automix button is looked up.
        idle(500);
    }

    /** Then waits for the crossfader to reach the first track. */
    private void tapAutomix() {
        // A single ACTION_DOWN at 0,0 is dispatched rather than a click, so the button's touch
        // handling is what responds.
        mMain.mMoreView.findViewById(R.id.autoMixButtonId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Six seconds covers the crossfade to the first track that the comment above promises.
        idle(6000);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms, running every task that falls due on
        // the way.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String deck(int playerIdx) {
        return mMain.getPlayerFragment(playerIdx).getTrackTitle();
    }

    /** The playing deck nears its end: 3 s left of 60, within the 5 s fade. */
    private void nearTheEnd(int playerIdx) {
        ((CrossNativeInterface) mEngine).notifyListeners(playerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, "position", 0.95);
        // The position callback takes effect only once the main looper has run what it posted.
        ShadowLooper.idleMainLooper();
    }

    private boolean automixShown() {
        // Automix counts as shown only when both its label is visible and the More panel's button
        // is selected.
        return mMain.findViewById(R.id.automix_label).getVisibility() == View.VISIBLE
                && mMain.mMoreView.findViewById(R.id.autoMixButtonId).isSelected();
    }

    /** Ring and cap colours of the crossfader's thumb, as drawn. */
    private int[] thumbColours() {
        View slider = mMain.findViewById(R.id.cross_slider);
        // The bitmap matches the slider's size, so the slider must already be laid out with a
        // nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(bitmap));
        Rect thumb = ((com.evlevan.crossdj.widgets.CrossSlider) slider).getThumbRect();
        int radius = Math.min(thumb.width(), thumb.height()) / 2;
        // The ring is sampled four fifths of the radius right of centre and the cap at the centre;
        // a 40 by 40 thumb gives radius 20 and a sample 16 px right.
        return new int[]{bitmap.getPixel(thumb.centerX() + radius * 4 / 5, thumb.centerY()), bitmap.getPixel(thumb.centerX(), thumb.centerY())};
    }

    @Test
    public void unpaidAutomixStartsThePurchaseFlow() {
        automixPlaylist("One", "Two");
        startMain();
        tapAutomix();
        // Without the purchase, the tap's first IabHelper log entry must mention the automix item,
        // and no track is loaded.
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains("automix"));
        assertFalse(automixShown());
        assertEquals(null, deck(0));
    }

    @Test
    public void withoutTracksAutomixDoesNotStartAndItsPlaylistIsMade() {
        // The purchase is marked before startMain, with the playlist left empty.
        TestBilling.markPaid("automix");
        startMain();
        tapAutomix();
        assertFalse(automixShown());
        // The toast names the playlist, and exactly one playlist row of that name exists
        // afterwards, so the tap made it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(AutomixController.PLAYLIST_NAME));
        assertEquals(1, MediaTracks.count(Playlists.EXTERNAL_CONTENT_URI, "name = ?", AutomixController.PLAYLIST_NAME));
    }

    @Test
    public void startOnEmptyDecksPlaysTheFirstTrackAndWaitsWithTheNext() {
        TestBilling.markPaid("automix");
        automixPlaylist("One", "Two", "Three");
        startMain();
        assertArrayEqualsHex(new int[]{0xff808080, 0xffe5e5e5}, thumbColours());
        tapAutomix();
        // The toast gives the first title, its place and the playlist size: One, 1 of 3.
        assertEquals("Automix: One (1/3)", ShadowToast.getTextOfLatestToast());
        assertTrue(automixShown());
        assertArrayEqualsHex(new int[]{0xffe5e5e5, 0xffa4c739}, thumbColours());
        assertEquals("One", deck(0));
        assertEquals(PlayerState.PLAY, mEngine.getPlayerState(0));
        // The track id automix reports as playing is the one loaded on deck A.
        assertEquals(CollectionActivity.trackLoadedPlayerAStr, CollectionActivity.trackAutomixPlayingStr);
        assertEquals("Two", deck(1));
        // The next track waits on deck B with the crossfader at 0.0, fully on deck A's side, the
        // opposite of the 1.0 reached after fading to deck B.
        assertEquals(0.0, mEngine.getMixerParameter(MixerParameter.CROSS_FADER), 0);
    }

    @Test
    public void nearATracksEndItCrossfadesToTheNextThenLoadsTheOneAfterUntilThePlaylistEnds() {
        TestBilling.markPaid("automix");
        automixPlaylist("One", "Two", "Three");
        startMain();
        tapAutomix();
        nearTheEnd(0);
        // At 57 s of 60 the fade starts at once, so deck B is already playing.
        assertEquals(PlayerState.PLAY, mEngine.getPlayerState(1));
        idle(2500);
        double halfWay = mEngine.getMixerParameter(MixerParameter.CROSS_FADER);
        // 2.5 s into the 5 s fade the crossfader must be between 0.3 and 0.7; the value is the
        // failure message.
        assertTrue(String.valueOf(halfWay), halfWay > 0.3 && halfWay < 0.7);
        idle(3000);
        assertEquals(1.0, mEngine.getMixerParameter(MixerParameter.CROSS_FADER), 0);
        // After 5.5 s the fader reads 1.0 and the slider shows 1000, its value for fully on deck
        // B.
        assertEquals(1000, ((com.evlevan.crossdj.widgets.CrossSlider) mMain.findViewById(R.id.cross_slider)).getProgress());
        assertEquals(PlayerState.STOP, mEngine.getPlayerState(0));
        assertEquals("Three", deck(0));
        // Deck A has stopped and been reloaded with Three, and deck B's id is now the one reported
        // as playing.
        assertEquals(CollectionActivity.trackLoadedPlayerBStr, CollectionActivity.trackAutomixPlayingStr);

        nearTheEnd(1);
        idle(6000);
        assertEquals(0.0, mEngine.getMixerParameter(MixerParameter.CROSS_FADER), 0);
        // Fading from B back to A leaves the crossfader at 0.0, and with no fourth track deck A
        // still has Three.
        assertEquals("Three", deck(0));
        ((CrossNativeInterface) mEngine).notifyListeners(CBTarget.PLAYER_A, "position", 1.0);
        ShadowLooper.idleMainLooper();
        // Once deck A reaches position 1.0 with the playlist done, automix is no longer shown.
        assertFalse(automixShown());
    }

    @Test
    public void shuffleReordersTheTracksToComeAndUnshuffleRestoresTheirOrder() {
        TestBilling.markPaid("automix");
        String[] titles = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        automixPlaylist(titles);
        startMain();
        tapAutomix();
        View shuffle = mMain.mMoreView.findViewById(R.id.autoMixShuffleButtonId);
        shuffle.performClick();
        // Two clicks switch shuffle on and off, after which deck B again holds 2, the next track
        // in playlist order.
        shuffle.performClick();
        assertFalse(shuffle.isSelected());
        assertEquals("2", deck(1));

        shuffle.performClick();
        assertTrue(shuffle.isSelected());
        List<String> played = new ArrayList<>();
        played.add(deck(0));
        // For i from 1 to 9 the track just loaded on deck i%2 is recorded, then the other deck,
        // the one playing, nears its end and the 6 s fade runs; i=1 records deck B, then ends deck
        // A.
        for (int i = 1; i < titles.length; i++) {
            played.add(deck(i % 2));
            nearTheEnd((i + 1) % 2);
            idle(6000);
        }
        // The played order must differ from the playlist order.
        assertNotEquals(Arrays.asList(titles), played);
        List<String> sorted = new ArrayList<>(played);
        sorted.sort((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        // Sorted by number the played titles equal the ten titles, so none was skipped or
        // repeated.
        assertEquals(Arrays.asList(titles), sorted);
    }

    @Test
    public void stopLeavesTheDeckPlayingAndMixesNoMore() {
        TestBilling.markPaid("automix");
        automixPlaylist("One", "Two", "Three");
        startMain();
        tapAutomix();
        // A second tap stops automix.
        tapAutomix();
        assertFalse(automixShown());
        assertArrayEqualsHex(new int[]{0xff808080, 0xffe5e5e5}, thumbColours());
        assertEquals(null, CollectionActivity.trackAutomixPlayingStr);
        nearTheEnd(0);
        assertEquals(PlayerState.PLAY, mEngine.getPlayerState(0));
        // After stopping, deck A keeps playing past the point where a fade would start, and deck B
        // is not started.
        assertNotEquals(PlayerState.PLAY, mEngine.getPlayerState(1));
    }

    @Test
    public void aRestartLoadsNotTheTrackPlayingOnTheOtherDeck() {
        TestBilling.markPaid("automix");
        automixPlaylist("One", "Two");
        startMain();
        tapAutomix();
        tapAutomix();
        // Start, stop and start again: deck A keeps One and deck B gets Two rather than One again.
        tapAutomix();
        assertEquals("One", deck(0));
        assertEquals("Two", deck(1));
    }

    @Test
    public void lockedTracksAreSkipped() {
        TestBilling.markPaid("automix");
        long[] ids = automixPlaylist("One", "Two", "Three");
        // Filling trackPlayed to FREE_TRACKS_LIMIT with other ids before updateTracksLocked puts
        // the playlist's tracks behind the lock.
        for (int i = 0; i < CollectionActivity.FREE_TRACKS_LIMIT; i++)
            CollectionActivity.trackPlayed.add("other" + i);
        CollectionActivity.updateTracksLocked();
        // Three is marked played after the lock is set, so of the playlist only Three stays open.
        CollectionActivity.trackPlayed.add(String.valueOf(ids[2]));
        startMain();
        tapAutomix();
        assertEquals("Three", deck(0));
        // Automix starts on Three and finds no other open track for deck B.
        assertEquals(null, deck(1));
    }

    @Test
    public void theAutomixPlaylistEditedInTheCollectionIsTheOneAutomixPlays() {
        TestBilling.markPaid("automix");
        automixPlaylist("One", "Two", "Three");
        startMain();
        // The collection is opened with player index -1 and switched to its playlists section.
        CollectionActivity collection = MediaTracks.open(-1);
        MediaTracks.section(collection, CollectionActivity.PLAYLISTS);
        ListView playlists = collection.findViewById(R.id.collection_list);
        MediaTracks.rows(playlists, 1);
        MediaTracks.contextItem(playlists, 0, 0, 0);
        // The context item started the playlist editor for a result, and its intent is used to
        // build the editor.
        Intent edit = shadowOf(collection).getNextStartedActivityForResult().intent;
        EditPlaylistActivity editor = Robolectric.buildActivity(EditPlaylistActivity.class, edit).setup().get();
        ListView list = editor.findViewById(android.R.id.list);
        MediaTracks.rows(list, 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measuring and laying out the list at 480 by 800 creates its child views so getChildAt(0)
        // has a row to touch.
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_ActionBar)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        MediaTracks.rows(list, 2);
        editor.findViewById(com.facebook.R.dimen.com_facebook_share_button_text_size).performClick();
        // Clicking that view finishes the editor, and the test waits until it does before tapping
        // automix.
        MediaTracks.waitFor(editor::isFinishing);
        tapAutomix();
        assertEquals("Two", deck(0));
        // Automix plays the edited playlist, Two then Three.
        assertEquals("Three", deck(1));
    }

    private static void assertArrayEqualsHex(int[] expected, int[] actual) {
        // Only the first two entries are compared, as hex strings, so a failure message shows both
        // colours readably.
        assertEquals(Integer.toHexString(expected[0]) + " " + Integer.toHexString(expected[1]), Integer.toHexString(actual[0]) + " " + Integer.toHexString(actual[1]));
    }
}
