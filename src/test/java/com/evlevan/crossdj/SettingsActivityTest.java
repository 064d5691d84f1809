/*
 * Drives the settings screen the way a user reaches it from the main screen, and checks that each
 * changed setting arrives where it is used: in the audio engine, on the main screen's views, in
 * static decoder flags, and in a relaunch after back. setUp installs an engine subclass whose four
 * setters that have no getter write into mEngineCalls, so tests read those from the map and the
 * rest through getMixerParameter or getPlayerParameter. Tests call startMain before openSettings,
 * because openSettings reads the request that mMain started. returnToMain then hands the settings
 * screen's result back to that same main screen.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.providers.MediaLibraryStandIn;
import com.evlevan.crossdj.utils.iabTools.TestBilling;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsActivityTest {

    /** What the engine was last told by the calls that have no getter. */
    private final Map<String, Object> mEngineCalls = new HashMap<String, Object>();
    /**
     * Set by startMain; openSettings and returnToMain both act on it, so they fail if it is still
     * null.
     */
    private CrossDJActivity mMain;
    /**
     * The request recorded by the latest openSettings; returnToMain replays its intent so the main
     * screen gets the result as an answer to its own request.
     */
    private ShadowActivity.IntentForResult mRequest;

    @Before
    public void setUp() {
        // The field is static, so without clearing it a view from an earlier test would answer the
        // tutoView visibility checks.
        CrossDJActivity.tutoView = null;
        Robolectric.setupContentProvider(MediaLibraryStandIn.class, "media");
        // Replaced before any activity starts, so both screens talk to this instance; only the
        // four overridden setters are captured, and every other call runs the parent's code.
        CrossDJApplication.cross = new CrossNativeInterface(RuntimeEnvironment.getApplication()) {
            public void setMasterLimiter(boolean on) { mEngineCalls.put("master_limiter", on); }
            public void setSamplerQuantize(int quantize) { mEngineCalls.put("sampler_quantize", quantize); }
            public void setAutoGain(boolean on) { mEngineCalls.put("auto_gain", on); }
            public void setSnapAndQuantize(boolean on) { mEngineCalls.put("quantize_on", on); }
        };
    }

    private void startMain() {
        mMain = Robolectric.setupActivity(CrossDJActivity.class);
        // Runs work the main screen posted while starting, such as the startup dialog that the
        // fade test expects.
        ShadowLooper.idleMainLooper();
    }

    private SettingsActivity openSettings() {
        RoboMenu menu = new RoboMenu(mMain);
        mMain.onCreateOptionsMenu(menu);
        // Item 0 is enough here, since opensFromEveryMenuItemAndFromTheMorePanel shows that every
        // item opens settings.
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        mRequest = shadowOf(mMain).getNextStartedActivityForResult();
        // The shadow only records the launch, so the settings activity is built here from that
        // same intent.
        return Robolectric.buildActivity(SettingsActivity.class, mRequest.intent).setup().get();
    }

    private void returnToMain(Activity settings) {
        // Passes the settings screen's result code and data to the main screen, as if the system
        // had returned them.
        shadowOf(mMain).receiveResult(mRequest.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Settings controls carry their preference key as their view tag. The spinner delivers its
     * selection callback through the main looper, so the looper is idled before the engine or the
     * views are checked.
     */
    private static void choose(Activity settings, String key, int position) {
        ((Spinner) settings.getWindow().getDecorView().findViewWithTag(key)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Unlike choose, no idling: a checkbox's change listener runs inside setChecked.
     */
    private static void check(Activity settings, String key, boolean on) {
        ((CheckBox) settings.getWindow().getDecorView().findViewWithTag(key)).setChecked(on);
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at the vertical middle of the view, with no meta keys.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
    }

    private static double engine(MixerParameter parameter) {
        return CrossDJApplication.cross.getMixerParameter(parameter);
    }

    @Test
    public void opensFromEveryMenuItemAndFromTheMorePanel() {
        startMain();
        RoboMenu menu = new RoboMenu(mMain);
        mMain.onCreateOptionsMenu(menu);
        assertTrue(menu.size() > 0);
        // The loop runs size + 1 times: once per menu item, then once through the more panel. Each
        // pass takes the request it caused, so an entry point that starts nothing fails the
        // checks.
        for (int i = 0; i <= menu.size(); i++) {
            if (i < menu.size()) {
                mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            } else {
                mMain.findViewById(R.id.more_button).performClick();
                mMain.mMoreView.findViewById(com.facebook.R.id.settingsButtonId).performClick();
            }
            ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
            assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
            assertEquals(CrossDJActivity.ADVANCED_SETTINGS_REQUEST_CODE, request.requestCode);
        }
    }

    @Test
    public void engineSettingsReachTheEngine() {
        // Marked paid before the main screen starts, so the purchase is in place before either
        // screen reads it.
        TestBilling.markPaid("key_lock");
        startMain();
        SettingsActivity settings = openSettings();
        choose(settings, "eq_preset", 1);
        choose(settings, "sampler_quantize", 1);
        check(settings, "master_limiter", true);
        check(settings, "auto_gain", true);
        check(settings, "quantize_on", false);
        check(settings, "invert_split", true);
        check(settings, "keylock_on", true);

        // EQ preset and split inversion come back through mixer getters; the four map entries come
        // from setUp's overrides.
        assertEquals(1.0, engine(MixerParameter.EQ_PRESET), 0);
        assertEquals(1, mEngineCalls.get("sampler_quantize"));
        assertEquals(true, mEngineCalls.get("master_limiter"));
        assertEquals(true, mEngineCalls.get("auto_gain"));
        assertEquals(false, mEngineCalls.get("quantize_on"));
        assertEquals(1.0, engine(MixerParameter.INVERT_SPLIT_MONO), 0);
        // Turning key lock on sets pitch mode 1.0 on both decks, 0 and 1.
        assertEquals(1.0, CrossDJApplication.cross.getPlayerParameter(0, PlayerParameter.PITCH_MODE), 0);
        assertEquals(1.0, CrossDJApplication.cross.getPlayerParameter(1, PlayerParameter.PITCH_MODE), 0);
    }

    @Test
    public void screenSettingsReachTheMainScreen() {
        startMain();
        SettingsActivity settings = openSettings();
        CrossSlider crossfader = mMain.getCrossfader();
        View autofadeRight = mMain.findViewById(R.id.autofade_crossfader_right);
        assertEquals(View.VISIBLE, autofadeRight.getVisibility());

        // Cut: a press away from the thumb jumps to the middle, or to the opposite end.
        choose(settings, "crossfader_mode", 0);
        assertEquals(View.GONE, autofadeRight.getVisibility());
        // With the thumb at the minimum, a press at the right edge is far from it; with
        // crossfader_cut 0 the fader goes to 0.5 (within 0.01).
        crossfader.goToMinProgress();
        touch(crossfader, MotionEvent.ACTION_DOWN, crossfader.getWidth() - 1);
        assertEquals(0.5, engine(MixerParameter.CROSS_FADER), 0.01);
        // Released first, so the next down starts a new press under crossfader_cut 1, which sends
        // the fader to the far end, 1.0.
        touch(crossfader, MotionEvent.ACTION_UP, crossfader.getWidth() - 1);
        choose(settings, "crossfader_cut", 1);
        touch(crossfader, MotionEvent.ACTION_DOWN, crossfader.getWidth() - 1);
        assertEquals(1.0, engine(MixerParameter.CROSS_FADER), 0);

        choose(settings, "audio_mix_mode", 2);
        // Mix mode 2 reaches the engine and also hides the whole crossfader layout.
        assertEquals(2.0, engine(MixerParameter.MIX_MODE), 0);
        assertEquals(View.GONE, mMain.findViewById(R.id.crossfader_layout).getVisibility());

        choose(settings, "decoder_speed", 0);
        choose(settings, "google_decoder", 1);
        // The decoder choices are read back from AudioCodec's static fields.
        assertFalse(AudioCodec.highSpeedDecoding);
        assertTrue(AudioCodec.shouldUseGoogleDecoder);
    }

    @Test
    public void fadeDurationAndOffersAreReadWhereTheyAreUsed() {
        startMain();
        // On a first start the main screen shows a dialog; the end of this test checks that
        // turning show_popup off prevents it.
        assertNotNull(ShadowDialog.getLatestDialog());
        SettingsActivity settings = openSettings();
        choose(settings, "automix_fade_duration", 0);
        check(settings, "show_popup", false);

        mMain.getCrossfader().goToMinProgress();
        mMain.findViewById(R.id.autofade_crossfader_right).performClick();
        // With fade duration 0 the autofade is about halfway (0.5 ± 0.1) after 1000 ms and at the
        // far end, 1.0, after 2100 ms in all.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0.5, engine(MixerParameter.CROSS_FADER), 0.1);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1.0, engine(MixerParameter.CROSS_FADER), 0);

        // Reset so that getLatestDialog only sees what the restarted main screen shows.
        ShadowDialog.reset();
        mMain.finish();
        CrossDJActivity.tutoView = null;
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void pitchRangeReachesTheTabletPitchViews() {
        startMain();
        // With pitch range position 3, a touch at x = 1, y = 0 on deck A's pitch view must set
        // deck 0's pitch to 0.5.
        choose(openSettings(), "pitch_slider_range", 3);
        View pitchA = mMain.getPlayerFragment(0).getPlayerAreaView().findViewById(R.id.pitch_view);
        long now = SystemClock.uptimeMillis();
        pitchA.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 0, 0));
        assertEquals(0.5, CrossDJApplication.cross.getPlayerParameter(0, PlayerParameter.PITCH), 0.01);
    }

    @Test
    public void midiButtonAsksTheEngineForADevice() {
        startMain();
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.settings_midi_button).performClick();
        returnToMain(settings);
        assertEquals("No MIDI device found", ShadowToast.getTextOfLatestToast());
        // The MIDI button's result makes the main screen toast that no device was found and hide
        // the tutorial view.
        assertEquals(View.GONE, CrossDJActivity.tutoView.getVisibility());
    }

    @Test
    public void backOpensNothingUnlessADecoderChangedThenTheAppRelaunches() {
        startMain();
        SettingsActivity settings = openSettings();
        // Back with nothing changed returns RESULT_CANCELED, and the main screen only hides the
        // tutorial view.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        returnToMain(settings);
        assertEquals(View.GONE, CrossDJActivity.tutoView.getVisibility());

        // Opens a second settings screen from the same main screen; mRequest now holds this new
        // request.
        settings = openSettings();
        choose(settings, "google_decoder", 1);
        settings.onBackPressed();
        returnToMain(settings);
        // After a decoder change the main screen starts SplashActivity with
        // FLAG_ACTIVITY_CLEAR_TASK and kills its own process.
        Intent relaunch = shadowOf(mMain).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
