/*
 * Opens the mixers on the phone layout and checks that they and the engine stay in step both ways:
 * slider touches set mixer parameters, and parameters set through CrossDJApplication.cross move
 * the sliders. Slider progress runs from 0 to 1000 against engine values from 0 to 1. The
 * audio_mix_mode preference is written and the looper settled to check how each mode changes the
 * strips, the crossfader and recording.
 */
package com.evlevan.crossdj;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.widgets.CrossSlider;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MixerViewTest {

    /**
     * The mix button brings the mixer pages into view, and 1000 ms of settling lets the switch
     * finish.
     */
    private CrossDJActivity showMixers() {
        CrossDJActivity activity = startMain();
        activity.findViewById(com.remixlive.crossdjvirtual.R.id.mix_button).performClick();
        settle(1000);
        return activity;
    }

    @Test
    public void stripSlidersDriveTheEngineAndFollowIt() {
        CrossDJActivity activity = showMixers();
        CrossSlider low = (CrossSlider) activity.mixerLeft.findViewById(R.id.lowSlider);
        CrossSlider volume = (CrossSlider) activity.mixerLeft.findViewById(R.id.gainSlider);

        // An EQ slider jumps to the touch: its left end cuts the bass of deck A.
        touch(low, MotionEvent.ACTION_DOWN, 0, low.getHeight() / 2f);
        // A press at x 0 puts the EQ slider at 0, which the engine reads as 0.0 bass.
        touch(low, MotionEvent.ACTION_UP, 0, low.getHeight() / 2f);
        assertEquals(0, low.getProgress());
        assertEquals(0.0, mixer(MixerParameter.EQ_BASS_A), 0);

        // The volume fader ignores a press off its thumb, and follows a drag that starts on it.
        Rect thumb = volume.getThumbRect();
        touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() - 1, volume.getHeight() / 2f);
        touch(volume, MotionEvent.ACTION_UP, volume.getWidth() - 1, volume.getHeight() / 2f);
        // The press at the right edge, off the thumb, left the fader at its middle value of 500.
        assertEquals(500, volume.getProgress());
        touch(volume, MotionEvent.ACTION_DOWN, thumb.exactCenterX(), thumb.exactCenterY());
        // Dragging from the thumb center to the right edge takes the fader to 1000, which is
        // volume 1.0.
        touch(volume, MotionEvent.ACTION_MOVE, volume.getWidth(), thumb.exactCenterY());
        assertEquals(1000, volume.getProgress());
        assertEquals(1.0, mixer(MixerParameter.VOLUME_A), 0);

        // The engine moves each deck's sliders by name.
        CrossDJApplication.cross.setMixerParameter(MixerParameter.EQ_MID_A, 0.25);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.EQ_TREBBLE_B, 0.75);
        // Engine values scale by 1000: 0.25 gives 250 on deck A's mid slider, and 0.75 gives 750
        // on deck B's high slider.
        assertEquals(250, ((CrossSlider) activity.mixerLeft.findViewById(R.id.midSlider)).getProgress());
        assertEquals(750, ((CrossSlider) activity.mixerRight.findViewById(R.id.hiSlider)).getProgress());
    }

    @Test
    public void mixModesShowTheMonitorButtonsOrTheExternalMixerLabel() {
        CrossDJActivity activity = showMixers();
        View monitorA = activity.mixerLeft.findViewById(R.id.cueMonitor);
        View monitorB = activity.mixerRight.findViewById(R.id.cueMonitor);
        // In mix mode 0 the cue monitor buttons are hidden.
        assertEquals(View.GONE, monitorA.getVisibility());

        prefs().edit().putInt("audio_mix_mode", 1).commit();
        settle(100);
        assertEquals(View.VISIBLE, monitorA.getVisibility());
        assertEquals(View.VISIBLE, monitorB.getVisibility());
        // Mode 1 shows both monitor buttons and reaches the engine as MIX_MODE 1.0.
        assertEquals(1.0, mixer(MixerParameter.MIX_MODE), 0);
        monitorB.performClick();
        assertEquals(1.0, mixer(MixerParameter.MONITOR_B), 0);
        assertTrue(monitorB.isSelected());
        // Selecting B's monitor leaves A's unselected.
        assertFalse(monitorA.isSelected());

        // External mixer: no crossfader, no volume thumb, a label instead, and no recording.
        prefs().edit().putInt("audio_mix_mode", 2).commit();
        settle(100);
        assertEquals(View.GONE, activity.findViewById(com.remixlive.crossdjvirtual.R.id.crossfader_layout).getVisibility());
        assertNotNull(activity.mixerLeft.findViewWithTag("Label_externalMixer"));
        assertTrue(((CrossSlider) activity.mixerLeft.findViewById(R.id.gainSlider)).getThumbRect().isEmpty());
        // In mode 2 the recorder refuses to start.
        assertFalse(CrossDJApplication.cross.getRecorder().startRecording(activity));

        prefs().edit().putInt("audio_mix_mode", 0).commit();
        settle(100);
        // Back in mode 0 the label is removed, the crossfader returns and the monitors are hidden
        // again.
        assertNull(activity.mixerLeft.findViewWithTag("Label_externalMixer"));
        assertEquals(View.VISIBLE, activity.findViewById(com.remixlive.crossdjvirtual.R.id.crossfader_layout).getVisibility());
        assertEquals(View.GONE, monitorA.getVisibility());
    }
}
