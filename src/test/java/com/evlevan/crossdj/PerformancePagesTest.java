/*
 * Checks deck A's loop and FX pages and the beat grid editor through the main screen, by tapping
 * views and reading what reached the engine. Each test opens the screen with
 * PerformanceTestSupport.start. That method installs a fresh logging engine and clears its log
 * after the page switch, so engine.calls holds only the test's own calls, in order. Loop state is
 * also read back as deck 0's player parameters. Deck B's pages are checked only for their mirrored
 * layout, at a phone size and a tablet size.
 */
package com.evlevan.crossdj;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.FxSurfaceView;
import com.evlevan.crossdj.widgets.LocatorButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.evlevan.crossdj.PerformanceTestSupport.engine;
import static com.evlevan.crossdj.PerformanceTestSupport.find;
import static com.evlevan.crossdj.PerformanceTestSupport.findAll;
import static com.evlevan.crossdj.PerformanceTestSupport.settle;
import static com.evlevan.crossdj.PerformanceTestSupport.start;
import static com.evlevan.crossdj.PerformanceTestSupport.tap;
import static com.evlevan.crossdj.PerformanceTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The loop and FX pages and the beat grid editor of deck A, as the main screen shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PerformancePagesTest {

    /**
     * Opens the locator and loop page and returns the first LocatorLoopView in tree order, which
     * is deck A's.
     */
    private static LocatorLoopView loopPage() {
        return find(start(R.id.loc_button).getWindow().getDecorView(), LocatorLoopView.class);
    }

    private static FxView fxPage() {
        return find(start(R.id.fx_button).getWindow().getDecorView(), FxView.class);
    }

    /**
     * Reads deck 0's value of a parameter from the app's engine, which start has set to the
     * logging one.
     */
    private static double loop(PlayerParameter parameter) {
        return CrossDJApplication.cross.getPlayerParameter(0, parameter);
    }

    @Test
    public void cuePointsAreSetJumpedToAndRemoved() {
        LocatorLoopView page = loopPage();
        // Child 1 of the first pad row is locator 2 in the engine's numbering, as the logged calls
        // show.
        LocatorButton second = (LocatorButton) page.firstLocatorButtonsLayout.getChildAt(1);
        tap(second);
        assertTrue(second.isSelected());
        // The second tap jumps to the set cue and logs the same down and up pair as the first.
        tap(second);
        View kill = page.findViewById(R.id.locatorKillBtn);
        kill.performClick();
        // With kill armed, this tap sends REMOVE and clears the pad. The kill click itself logs
        // nothing.
        tap(second);
        assertFalse(second.isSelected());
        assertEquals(Arrays.asList("TOUCHED_DOWN 0 2", "TOUCHED_UP 0 2", "TOUCHED_DOWN 0 2", "TOUCHED_UP 0 2", "REMOVE 0 2"), engine.calls);

        // The engine's locator numbers map onto both pad rows.
        engine.notifyListeners(CBTarget.PLAYER_A, "locator_state", new float[]{6, 0});
        // Locator 6 selects the second pad of the second row, just as locator 2 is the second pad
        // of the first.
        assertTrue(page.secondLocatorButtonsLayout.getChildAt(1).isSelected());
    }

    @Test
    public void theAutoLoopStartsStopsAndKeepsItsLengthFrom1_32To32Beats() {
        LocatorLoopView page = loopPage();
        CrossButton time = page.timeLoopButton;
        // Tapping the time button turns the auto loop on, which sets LOOP to 1.
        tap(time);
        assertTrue(time.isSelected());
        assertEquals(1, loop(PlayerParameter.LOOP), 0);

        View more = page.findViewById(R.id.loopMoreButton);
        // Each press doubles the length, and five presses end on 32, the top of the range.
        for (int i = 0; i < 5; i++) {
            more.performClick();
        }
        assertEquals(" 32 ", time.getTextToDisplay());
        View less = page.findViewById(R.id.loopLessButton);
        // Halving from 32 reaches 1/32 after ten presses (16, 8, 4, 2, 1, 1/2, 1/4, 1/8, 1/16,
        // 1/32). The two extra presses check that it stays at the bottom.
        for (int i = 0; i < 12; i++) {
            less.performClick();
        }
        assertEquals(" 1/32 ", time.getTextToDisplay());
        // The shortest length is sent as length id 0.
        assertEquals(0, loop(PlayerParameter.LOOP_LENGTH), 0);

        tap(time);
        assertFalse(time.isSelected());
        assertEquals(0, loop(PlayerParameter.LOOP), 0);
    }

    @Test
    public void slipModeShowsItsPadsWhichLoopWhileHeld() {
        LocatorLoopView page = loopPage();
        View slip = page.findViewById(R.id.slipLoopBtn);
        // Slip mode swaps the auto loop row for the pads and sets LOOP_MODE to 1.
        slip.performClick();
        View pads = page.findViewById(R.id.slipLoopLayout);
        assertEquals(View.VISIBLE, pads.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.autoloopLayout).getVisibility());
        assertEquals(1, loop(PlayerParameter.LOOP_MODE), 0);

        // The fifth pad is one beat (the pads run round: 1/16 1/8 1/4 / 2 1 1/2).
        View oneBeat = ((android.view.ViewGroup) pads).getChildAt(4);
        // Pressing a pad starts the loop at once, at that pad's length, here the single-beat id.
        touch(oneBeat, MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(oneBeat.isSelected());
        assertEquals(1, loop(PlayerParameter.LOOP), 0);
        assertEquals(CrossInstanceAbstraction.AutoLoopLengthId.singleBeat.ordinal(), loop(PlayerParameter.LOOP_LENGTH), 0);
        touch(oneBeat, MotionEvent.ACTION_UP, 1, 1);
        // The loop stays on after the pad is released.
        assertEquals(1, loop(PlayerParameter.LOOP), 0);
        // A touch through the window between the first two pads ends the loop.
        settle(100);
        // The probe point is one pixel left of pad 1 and five pixels down, in the gap between the
        // first two pads. The touch is sent to the root view, so it lands on no pad.
        int[] at = new int[2];
        ((android.view.ViewGroup) pads).getChildAt(1).getLocationInWindow(at);
        touch(pads.getRootView(), MotionEvent.ACTION_DOWN, at[0] - 1, at[1] + 5);
        touch(pads.getRootView(), MotionEvent.ACTION_UP, at[0] - 1, at[1] + 5);
        assertEquals(0, loop(PlayerParameter.LOOP), 0);
        assertFalse(oneBeat.isSelected());
        // Once the slip loop ends, the time button shows 4 beats.
        assertEquals(" 4 ", page.timeLoopButton.getTextToDisplay());

        // Leaving slip mode hides the pads, sets the length back to the 4-beat id and sets
        // LOOP_MODE back to 0.
        slip.performClick();
        assertEquals(View.GONE, pads.getVisibility());
        assertEquals(CrossInstanceAbstraction.AutoLoopLengthId.beat4.ordinal(), loop(PlayerParameter.LOOP_LENGTH), 0);
        assertEquals(0, loop(PlayerParameter.LOOP_MODE), 0);
    }

    /**
     * Finds an effect's row by the item's toString. A missing name fails the test with that name
     * as the message.
     */
    private static int row(ListView list, String fx) {
        for (int i = 0; i < list.getCount(); i++) {
            if (fx.equals(list.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(fx);
    }

    @Test
    public void theFreeEffectPlaysAndALockedOneStartsItsPackPurchase() {
        FxView page = fxPage();
        // The label and the list are looked up by these resource ids. The label starts on
        // Low-Pass, the free effect, at row 0.
        TextView label = (TextView) page.findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
        ListView list = (ListView) page.findViewById(R.dimen.notification_action_text_size);
        assertEquals("Low-Pass", label.getText().toString());
        label.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(0, row(list, "Low-Pass"));

        // Delay belongs to a pack that is not bought, so choosing it starts a purchase. The first
        // billing log names fx_pack_delayfilter, the list stays open and the label keeps Low-Pass.
        list.performItemClick(null, row(list, "Delay"), 0);
        settle(100);
        assertTrue(ShadowLog.getLogsForTag("IabHelper").get(0).msg.contains("fx_pack_delayfilter"));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Low-Pass", label.getText().toString());
    }

    @Test
    public void aPaidPackMakesItsEffectsUsable() {
        // Marking fx_pack_beat as bought before the page opens makes Roll, at row 2, selectable.
        TestBilling.markPaid("fx_pack_beat");
        FxView page = fxPage();
        TextView label = (TextView) page.findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame);
        ListView list = (ListView) page.findViewById(R.dimen.notification_action_text_size);
        label.performClick();
        assertEquals(2, row(list, "Roll"));
        list.performItemClick(null, row(list, "Roll"), 0);
        settle(100);
        assertEquals("Roll", label.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertFalse(label.isSelected());
        // No billing log may contain "Purchase flow", so choosing a bought effect starts no
        // purchase.
        assertTrue(ShadowLog.getLogsForTag("IabHelper").stream().noneMatch(log -> log.msg.contains("Purchase flow")));
    }

    @Test
    public void theXyPadPlaysTheEffectWhileTouchedOrHeld() {
        FxView page = fxPage();
        FxSurfaceView pad = (FxSurfaceView) page.findViewById(R.dimen.notification_action_icon_size);
        // x runs from 0 to 1 left to right and y from 0 to 1 bottom to top. The press at (w/2,
        // h/4) sends 0.5 and 0.75, and the move to (w, h) sends 1.0 and 0.0.
        float w = pad.getWidth(), h = pad.getHeight();
        touch(pad, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(pad, MotionEvent.ACTION_MOVE, w, h);
        touch(pad, MotionEvent.ACTION_UP, w, h);
        assertEquals(Arrays.asList("fx 0 true", "xy 0 0.5 0.75", "xy 0 1.0 0.0", "fx 0 false"), engine.calls);

        engine.calls.clear();
        View hold = page.findViewById(R.dimen.item_touch_helper_swipe_escape_max_velocity);
        // In hold mode, a press at the bottom-left corner sends fx true and 0.0 0.0, and the
        // release sends nothing.
        hold.performClick();
        touch(pad, MotionEvent.ACTION_DOWN, 0, h);
        touch(pad, MotionEvent.ACTION_UP, 0, h);
        assertEquals(Arrays.asList("fx 0 true", "xy 0 0.0 0.0"), engine.calls);
        // Turning hold off deselects it and only then sends fx false, as the third call.
        hold.performClick();
        assertFalse(hold.isSelected());
        assertEquals("fx 0 false", engine.calls.get(2));
    }

    /**
     * Index 1 of findAll is deck B, since index 0 is deck A. Its slip button must start at or
     * right of the kill button's right edge, and its hold button must end at or left of the
     * label's left edge.
     */
    private static void assertDeckBMirrored() {
        CrossDJActivity activity = start(R.id.loc_button);
        View root = activity.getWindow().getDecorView();
        View loop = findAll(root, LocatorLoopView.class, new ArrayList<LocatorLoopView>()).get(1);
        assertTrue(loop.findViewById(R.id.slipLoopBtn).getLeft() >= loop.findViewById(R.id.locatorKillBtn).getRight());
        activity.findViewById(R.id.fx_button).performClick();
        // Lets the switch to the FX page finish before positions are compared.
        settle(1000);
        View fx = findAll(root, FxView.class, new ArrayList<FxView>()).get(1);
        assertTrue(fx.findViewById(R.dimen.item_touch_helper_swipe_escape_max_velocity).getRight()
                <= fx.findViewById(R.dimen.item_touch_helper_max_drag_scroll_per_frame).getLeft());
    }

    @Test
    public void deckBMirrorsItsLoopAndFxPages() {
        assertDeckBMirrored();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void onATabletDeckBMirrorsItsLoopAndFxPages() {
        assertDeckBMirrored();
    }

    @Test
    public void theBeatGridEditorShiftsStretchesAndRepeatsWhileHeld() {
        // start(0) switches no page, so the grid editor is taken from the main screen as it first
        // appears.
        View grid = start(0).findViewById(R.id.deck_edit_beatgrid);
        // This click logs a downbeat for deck 0, which is the first logged call.
        grid.findViewById(R.dimen.com_facebook_button_corner_radius).performClick();
        View right = grid.findViewById(R.dimen.com_facebook_button_login_corner_radius);
        // A 270 ms hold gives three moves of 5.0 (one on press, two repeats) and one END on
        // release. The 500 ms after release shows that no repeat outlives it.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        settle(270);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        settle(500);
        assertEquals("downbeat 0", engine.calls.get(0));
        assertEquals(Collections.nCopies(3, "MOVE_BEAT_GRID 0 5.0"), engine.calls.subList(1, 4));
        assertEquals(Arrays.asList("END_EDITING_BEAT_GRID 0 -1.0"), engine.calls.subList(4, engine.calls.size()));

        engine.calls.clear();
        View narrow = grid.findViewById(R.style.Base_Widget_AppCompat_ActionBar_TabView);
        // Stretch repeats grow by a factor of 1.1 each time: 0.02, 0.022, 0.0242, written with
        // double rounding.
        touch(narrow, MotionEvent.ACTION_DOWN, 1, 1);
        settle(540);
        touch(narrow, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(Arrays.asList("STRETCH_BEAT_GRID 0 0.02", "STRETCH_BEAT_GRID 0 0.022000000000000002",
                "STRETCH_BEAT_GRID 0 0.024200000000000003", "END_EDITING_BEAT_GRID 0 -1.0"), engine.calls);

        // Another button's ignored press and release leave the held one repeating, a cancelled
        // touch ends it, and a quick release and new press runs a single repeater.
        engine.calls.clear();
        View left = grid.findViewById(R.style.Base_V21_Theme_AppCompat_Light_Dialog);
        // A tap on left while right is held is ignored, so right keeps repeating. CANCEL then ends
        // it just as a release does.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        tap(left);
        settle(270);
        touch(right, MotionEvent.ACTION_CANCEL, 1, 1);
        settle(500);
        // The 100 ms hold gives one move. After a 40 ms gap, the 200 ms hold gives two, so only
        // one repeater runs for the new press.
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        settle(100);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        settle(40);
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        settle(200);
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        // The expected order is three moves and an end from the cancelled hold, one move and an
        // end, then two moves and an end.
        String move = "MOVE_BEAT_GRID 0 5.0", end = "END_EDITING_BEAT_GRID 0 -1.0";
        assertEquals(Arrays.asList(move, move, move, end, move, end, move, move, end), engine.calls);

        // Shift left, enlarge, double and half.
        int[] ids = {R.style.Base_V21_Theme_AppCompat_Light_Dialog,
                R.style.Base_Widget_AppCompat_ActionButton,
                R.style.Base_Widget_AppCompat_ActionBar_TabText,
                R.style.Base_Widget_AppCompat_ActionButton_CloseMode};
        String[] sent = {"MOVE_BEAT_GRID 0 -5.0", "STRETCH_BEAT_GRID 0 -0.02", "STRETCH_BEAT_GRID_FACTOR 0 2.0", "STRETCH_BEAT_GRID_FACTOR 0 0.5"};
        // A tap sends one grid call and then END with -1.0. The calls are the negated right shift
        // and narrow steps, plus factors 2.0 and 0.5.
        for (int i = 0; i < ids.length; i++) {
            engine.calls.clear();
            tap(grid.findViewById(ids[i]));
            assertEquals(Arrays.asList(sent[i], "END_EDITING_BEAT_GRID 0 -1.0"), engine.calls);
        }
    }
}
