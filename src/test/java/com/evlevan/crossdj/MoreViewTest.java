/*
 * Opens the More panel on the phone layout and checks its controls against the engine, the
 * settings and the billing state. Knobs are turned by a 20 dp upward drag and read back through
 * the mixer parameters. Quantize is observed through a replaced engine object, and recording runs
 * for a settled time before being checked in the MyMixes table and in the written file. Key lock
 * only takes effect when its pack is marked paid before the panel opens.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.Knob;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.evlevan.crossdj.EngineTestSupport.mixer;
import static com.evlevan.crossdj.EngineTestSupport.prefs;
import static com.evlevan.crossdj.EngineTestSupport.settle;
import static com.evlevan.crossdj.EngineTestSupport.startMain;
import static com.evlevan.crossdj.EngineTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MoreViewTest {

    /**
     * The more button slides the panel in, and 500 ms of looper time lets the slide finish.
     */
    private static CrossDJActivity openPanel() {
        CrossDJActivity activity = startMain();
        activity.findViewById(R.id.more_button).performClick();
        settle(500);
        return activity;
    }

    /** Drags a knob up by 20dp, a tenth of its range. */
    private static void turnUp(Knob knob) {
        // 20 dp converted to pixels at the test density, so the move is the same share of the
        // range on any screen.
        float tenth = 20 * knob.getResources().getDisplayMetrics().density;
        // Starts at y 100 and moves up, since the knob reads an upward move as an increase.
        touch(knob, MotionEvent.ACTION_DOWN, 10, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 10, 100 - tenth);
        touch(knob, MotionEvent.ACTION_UP, 10, 100 - tenth);
    }

    @Test
    public void panelSlidesInAndOutWithItsVersion() {
        CrossDJActivity activity = openPanel();
        View moreButton = activity.findViewById(R.id.more_button);
        // While open, the panel sits in more_container at y 0 and the button is selected.
        assertSame(activity.findViewById(R.id.more_container), activity.mMoreView.getParent());
        assertTrue(moreButton.isSelected());
        assertEquals(0, activity.mMoreView.getY(), 0);
        assertEquals("Cross DJ : Version 1.0", ((TextView) activity.mMoreView.findViewById(R.id.versionTextId)).getText().toString());

        moreButton.performClick();
        assertFalse(moreButton.isSelected());
        settle(500);
        // After the slide out, the panel is detached from its container.
        assertNull(activity.mMoreView.getParent());
    }

    @Test
    public void quantizeTogglesTheSettingAndTheEnginesSnapAndShowsIt() {
        // Holds the last value passed to setSnapAndQuantize; it stays null until that method is
        // called.
        Boolean[] snap = {null};
        // Replaced before the panel opens, so the panel calls this object rather than the running
        // engine.
        CrossDJApplication.cross = new CrossNativeInterface(RuntimeEnvironment.getApplication()) {
            @Override
            public void setSnapAndQuantize(boolean on) {
                snap[0] = on;
            }
        };
        View quantize = openPanel().mMoreView.findViewById(R.id.quantizeButtonId);
        // Quantize starts on; each click flips the button, the quantize_on setting and the
        // engine's snap together.
        assertTrue(quantize.isSelected());
        quantize.performClick();
        assertFalse(prefs().getBoolean("quantize_on", true));
        assertEquals(false, snap[0]);
        assertFalse(quantize.isSelected());
        quantize.performClick();
        assertEquals(true, snap[0]);
        assertTrue(quantize.isSelected());
    }

    @Test
    public void knobsDriveTheEngineAndFollowIt() {
        CrossDJActivity activity = openPanel();
        turnUp((Knob) activity.mMoreView.findViewById(R.id.btnVolKnobA));
        // One tenth up from the 0.5 start gives gain 0.6.
        assertEquals(0.6, mixer(MixerParameter.GAIN_A), 1e-6);

        // Moved by the engine, the knob turns on from there.
        Knob headphones = (Knob) activity.mMoreView.findViewById(R.id.btnHeadphonesVolKnob);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.MONITOR_VOL, 0.2);
        // A tenth up from the 0.2 set by the engine gives 0.3, which shows the knob had taken the
        // engine's value.
        turnUp(headphones);
        assertEquals(0.3, mixer(MixerParameter.MONITOR_VOL), 1e-6);

        // The master knob sets the music stream too.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        CrossDJApplication.cross.setMixerParameter(MixerParameter.MASTER_VOL, 0.4);
        turnUp((Knob) activity.mMoreView.findViewById(R.id.btnVolMasterKnob));
        assertEquals(0.5, mixer(MixerParameter.MASTER_VOL), 1e-6);
        // The system music volume follows the master: with a maximum of 15, 0.5 gives (int) 7.5 =
        // 7.
        assertEquals((int) (max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPaidRecordRunsWithItsTimerAndEndsInMyMixes() throws Exception {
        // Marked paid before the activity starts, so the record pack is open when the panel loads.
        TestBilling.markPaid("unlimited_record");
        CrossDJActivity activity = openPanel();
        CrossButton record = (CrossButton) activity.mMoreView.findViewById(R.id.recordButtonId);
        record.performClick();
        assertTrue(record.isSelected());
        // While recording, the more button background is triangle_blank.
        assertEquals(R.drawable.triangle_blank, shadowOf(activity.findViewById(R.id.more_button).getBackground()).getCreatedFromResId());

        settle(2600);
        long elapsed = CrossDJApplication.cross.getRecorder().getRecordTime();
        // After 2600 ms of looper time the recorder reports at least 2500 ms.
        assertTrue(elapsed >= 2500);
        assertEquals(CollectionUtils.convertTimeToPresentableString(2500, true), record.getTextToDisplay());

        record.performClick();
        assertFalse(record.isSelected());
        assertEquals("RECORD", record.getTextToDisplay());
        assertEquals(R.drawable.triangle, shadowOf(activity.findViewById(R.id.more_button).getBackground()).getCreatedFromResId());
        // Stopping writes exactly one mix row, whose file is named after its title.
        try (Cursor mix = activity.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, mix.getCount());
            mix.moveToFirst();
            long duration = mix.getLong(mix.getColumnIndexOrThrow("duration"));
            // The stored duration matches the recorder's time within 100 ms.
            assertEquals(elapsed, duration, 100);
            File wav = new File(mix.getString(mix.getColumnIndexOrThrow("_data")));
            assertEquals(mix.getString(mix.getColumnIndexOrThrow("title")) + ".wav", wav.getName());
            // The file size is a 44-byte header plus 4 bytes per frame at 44100 frames per second:
            // 2500 ms gives 2500*44100/1000*4 + 44 = 441044 bytes.
            assertEquals(44 + duration * 44100 / 1000 * 4, wav.length());
        }
    }

    @Test
    public void keyLockWithoutItsPackStaysOff() {
        CrossDJActivity activity = openPanel();
        View keyLock = activity.mMoreView.findViewById(R.id.button_aca_keylock_id);
        // Without the key_lock pack the click changes neither the button nor keylock_on.
        keyLock.performClick();
        assertFalse(keyLock.isSelected());
        assertFalse(prefs().getBoolean("keylock_on", false));
    }

    @Test
    public void aPaidKeyLockLocksBothDecks() {
        TestBilling.markPaid("key_lock");
        CrossDJActivity activity = openPanel();
        View keyLock = activity.mMoreView.findViewById(R.id.button_aca_keylock_id);
        keyLock.performClick();
        assertTrue(keyLock.isSelected());
        assertTrue(prefs().getBoolean("keylock_on", false));
        // Once the pack is paid, both decks' PITCH_MODE reads 1.0.
        assertEquals(1.0, CrossDJApplication.cross.getPlayerParameter(0, PlayerParameter.PITCH_MODE), 0);
        assertEquals(1.0, CrossDJApplication.cross.getPlayerParameter(1, PlayerParameter.PITCH_MODE), 0);
    }
}
