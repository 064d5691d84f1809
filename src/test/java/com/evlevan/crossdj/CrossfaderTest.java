/*
 * Checks the crossfader slider on the main screen in both directions: touches on the slider move
 * the engine's cross-fader parameter, and engine changes move the slider. Progress runs 0 to 1000
 * against the parameter's 0.0 to 1.0, so 0.2 shows as 200. The crossfader_mode, crossfader_cut and
 * automix_fade_duration preferences change how touches act, and the tests commit them after the
 * activity has started.
 */
package com.evlevan.crossdj;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evlevan.crossdj.EngineTestSupport.mixer;
import static com.evlevan.crossdj.EngineTestSupport.prefs;
import static com.evlevan.crossdj.EngineTestSupport.settle;
import static com.evlevan.crossdj.EngineTestSupport.startMain;
import static com.evlevan.crossdj.EngineTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CrossfaderTest {

    private CrossDJActivity activity;
    private CrossSlider crossfader;

    @Before
    public void start() {
        activity = startMain();
        crossfader = (CrossSlider) activity.findViewById(R.id.cross_slider);
    }

    private void press(int action, float x) {
        // Every touch lands at the slider's vertical middle, so only x varies between calls.
        touch(crossfader, action, x, crossfader.getHeight() / 2f);
    }

    @Test
    public void dragMovesTheEngineAndTheEngineMovesTheFader() {
        Rect thumb = crossfader.getThumbRect();
        press(MotionEvent.ACTION_DOWN, thumb.exactCenterX());
        press(MotionEvent.ACTION_MOVE, crossfader.getWidth());
        press(MotionEvent.ACTION_UP, crossfader.getWidth());
        // Dragging the thumb to the right edge gives full progress 1000, which is parameter 1.0;
        // setting 0.2 on the engine then shows as 200.
        assertEquals(1000, crossfader.getProgress());
        assertEquals(1.0, mixer(MixerParameter.CROSS_FADER), 0);

        CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, 0.2);
        assertEquals(200, crossfader.getProgress());
    }

    @Test
    public void cutModeJumpsWhilePressedThenSnapsBack() {
        // Mode 0 hides the autofade buttons; with the fader at 0, a press three quarters across,
        // away from the thumb, jumps to 0.5 only while held and returns to 0.0 on release.
        prefs().edit().putInt("crossfader_mode", 0).commit();
        settle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.autofade_crossfader_left).getVisibility());
        CrossDJApplication.cross.setMixerParameter(MixerParameter.CROSS_FADER, 0.0);
        float offThumb = crossfader.getWidth() * 3 / 4f;

        press(MotionEvent.ACTION_DOWN, offThumb);
        assertEquals(0.5, mixer(MixerParameter.CROSS_FADER), 0);
        press(MotionEvent.ACTION_UP, offThumb);
        assertEquals(0.0, mixer(MixerParameter.CROSS_FADER), 0);

        // With crossfader_cut 1 the same press jumps to the full 1.0 instead, and release still
        // returns progress to 0.
        prefs().edit().putInt("crossfader_cut", 1).commit();
        press(MotionEvent.ACTION_DOWN, offThumb);
        assertEquals(1.0, mixer(MixerParameter.CROSS_FADER), 0);
        press(MotionEvent.ACTION_UP, offThumb);
        assertEquals(0, crossfader.getProgress());
    }

    @Test
    public void autofadeRampsOverTheSetDurationUntilTheThumbIsTouched() {
        View right = activity.findViewById(R.id.autofade_crossfader_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        // A duration of 2 means 2 s for a full sweep, so the half sweep from the middle takes
        // about 1 s.
        prefs().edit().putInt("automix_fade_duration", 2).commit();

        // From the middle, half the way: 1 s.
        right.performClick();
        // After 0.5 s the fader must lie strictly between 0.6 and 0.9; after 1.1 s in total it
        // must sit exactly at 1.0.
        settle(500);
        double halfway = mixer(MixerParameter.CROSS_FADER);
        assertTrue(halfway > 0.6 && halfway < 0.9);
        settle(600);
        assertEquals(1.0, mixer(MixerParameter.CROSS_FADER), 0);
        assertEquals(1000, crossfader.getProgress());

        // A press within 36dp of the left end fades left; pressing the thumb stops it.
        press(MotionEvent.ACTION_DOWN, 1);
        press(MotionEvent.ACTION_UP, 1);
        settle(500);
        // stoppedAt is sampled mid-fade; a press on the thumb must then hold it there through the
        // next 3 s.
        int stoppedAt = crossfader.getProgress();
        assertTrue(stoppedAt < 1000 && stoppedAt > 0);
        press(MotionEvent.ACTION_DOWN, crossfader.getThumbRect().exactCenterX());
        settle(3000);
        assertEquals(stoppedAt, crossfader.getProgress());
    }

    @Test
    public void touchModeDragsFromAnyPress() {
        prefs().edit().putInt("crossfader_mode", 2).commit();
        // Mode 2 moves to the pressed point at once, so a press at x 0 gives 0.0 and dragging to
        // half the width gives 500.
        press(MotionEvent.ACTION_DOWN, 0);
        assertEquals(0.0, mixer(MixerParameter.CROSS_FADER), 0);
        press(MotionEvent.ACTION_MOVE, crossfader.getWidth() / 2f);
        assertEquals(500, crossfader.getProgress());
    }
}
