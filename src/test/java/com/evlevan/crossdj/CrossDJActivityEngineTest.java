/*
 * Drives the main activity under Robolectric in a 640x360dp landscape configuration and checks the
 * work it hands to the audio engine: stored preferences pushed at start, hardware volume keys
 * mapped onto the master volume, meter callbacks drawn as coloured segments, headset broadcasts
 * switching the mix mode, the launch notification, and layered Back handling. Each test builds its
 * own activity through startMain and reads engine state back through the mixer helper, so every
 * assertion compares what the activity sent with what the test set up.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.audio.AudioCodec;
import com.evlevan.crossdj.utils.CrossUtils;
import com.remixlive.crossdjvirtual.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static com.evlevan.crossdj.EngineTestSupport.mixer;
import static com.evlevan.crossdj.EngineTestSupport.prefs;
import static com.evlevan.crossdj.EngineTestSupport.settle;
import static com.evlevan.crossdj.EngineTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's engine jobs: stored settings, volume keys, meters, headset, notification, Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CrossDJActivityEngineTest {

    @Test
    public void storedPreferencesReachTheEngineAtStart() {
        final Map<String, Object> settings = new HashMap<>();
        // The engine is replaced by an anonymous subclass whose four overridden setters record
        // their argument in the map, so the test can see what the activity sent at start; every
        // other call goes to the inherited implementation.
        CrossDJApplication.cross = new CrossNativeInterface(RuntimeEnvironment.getApplication()) {
            @Override public void setMasterLimiter(boolean on) { settings.put("master_limiter", on); }
            @Override public void setSamplerQuantize(int quantize) { settings.put("sampler_quantize", quantize); }
            @Override public void setAutoGain(boolean on) { settings.put("auto_gain", on); }
            @Override public void setSnapAndQuantize(boolean on) { settings.put("quantize_on", on); }
        };
        // commit() writes synchronously, so the values are stored before startMain reads them;
        // eq_preset 2 and invert_split true are expected back as mixer values 2.0 and 1.0,
        // decoder_speed 0 and google_decoder 1 as the two AudioCodec flags false and true.
        prefs().edit().putBoolean("master_limiter", true).putInt("eq_preset", 2).putInt("sampler_quantize", 3)
                .putBoolean("auto_gain", true).putBoolean("quantize_on", false).putBoolean("invert_split", true)
                .putInt("decoder_speed", 0).putInt("google_decoder", 1).putBoolean("keylock_on", true).commit();
        startMain();

        assertEquals(true, settings.get("master_limiter"));
        assertEquals(3, settings.get("sampler_quantize"));
        assertEquals(true, settings.get("auto_gain"));
        assertEquals(false, settings.get("quantize_on"));
        assertEquals(2.0, mixer(MixerParameter.EQ_PRESET), 0);
        assertEquals(1.0, mixer(MixerParameter.INVERT_SPLIT_MONO), 0);
        assertFalse(AudioCodec.highSpeedDecoding);
        assertTrue(AudioCodec.shouldUseGoogleDecoder);
        // Key lock waits for its pack.
        assertEquals(0.0, CrossDJApplication.cross.getPlayerParameter(0, PlayerParameter.PITCH_MODE), 0);
    }

    @Test
    public void volumeKeysStepTheMusicStreamWithinItsRange() {
        CrossDJActivity activity = startMain();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one step below the maximum lets the loop show both that the first press reaches
        // the maximum and that the second is held there.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);

        // Two presses: the first raises max-1 to max, the second must leave it at max, and after
        // each the master volume reads 1.0.
        for (int i = 0; i < 2; i++) {
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(1.0, mixer(MixerParameter.MASTER_VOL), 0);
        }
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Master volume follows stream volume divided by the maximum; with a maximum of 15, one
        // step down gives 14/15, about 0.933, and the 1e-9 tolerance absorbs the division.
        assertEquals((double) (max - 1) / max, mixer(MixerParameter.MASTER_VOL), 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vuMetersShowTheEngineLevels() {
        CrossDJActivity activity = startMain();
        // Opening the mix view and settling lets deck A's meter be laid out, so it has a size to
        // draw into below.
        activity.findViewById(R.id.mix_button).performClick();
        settle(1000);
        View master = activity.findViewById(R.id.master_vumeter);
        View deckA = activity.mixerLeft.findViewById(R.id.playerMeter);
        CrossNativeInterface engine = (CrossNativeInterface) CrossDJApplication.cross;

        // A full first value lights the master meter's lowest segment white while deck A's stays
        // grey 0xff2d2f32; with {0, 1, 0} that reverses and deck A shows deck 0's player colour.
        engine.notifyListeners(CBTarget.MIXER, "vu_meters", new float[]{1, 0, 0});
        assertEquals(Color.WHITE, firstSegment(master));
        assertEquals(0xff2d2f32, firstSegment(deckA));
        engine.notifyListeners(CBTarget.MIXER, "vu_meters", new float[]{0, 1, 0});
        assertEquals(0xff2d2f32, firstSegment(master));
        assertEquals(CrossUtils.getPlayerColor(0), firstSegment(deckA));
    }

    /** The colour of a meter's lowest segment. */
    private static int firstSegment(View meter) {
        int w = meter.getWidth(), h = meter.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(bitmap));
        // The meter is treated as 12 segments along its longer side and sampled 0.4 of a segment
        // in from the low end; for a 20px-wide, 240px-tall meter, along = 240 / 12 * 0.4 = 8, so
        // pixel (10, 232) is read.
        float along = Math.max(w, h) / 12f * 0.4f;
        // A meter taller than wide fills from the bottom, so y is measured up from h; a wider one
        // fills from the left, so x is measured in from 0.
        return h > w ? bitmap.getPixel(w / 2, (int) (h - along)) : bitmap.getPixel((int) along, h / 2);
    }

    @Test
    public void headsetPlugRestoresTheMixModeOnceAndUnplugResetsIt() {
        // A stored mix mode of 1 is not applied at start: the cue controls stay hidden until a
        // headset is plugged in.
        prefs().edit().putInt("audio_mix_mode", 1).commit();
        CrossDJActivity activity = startMain();
        View cueControls = activity.mMoreView.findViewById(R.id.cue_control_id);
        assertEquals(View.GONE, cueControls.getVisibility());

        // The first plug applies the stored mode 1 and shows the cue controls; unplugging writes 0
        // to both the preference and the engine; the second plug then finds 0, so the stored mode
        // is restored only once.
        plug(activity, 1);
        assertEquals(1.0, mixer(MixerParameter.MIX_MODE), 0);
        assertEquals(View.VISIBLE, cueControls.getVisibility());
        plug(activity, 0);
        assertEquals(0, prefs().getInt("audio_mix_mode", -1));
        assertEquals(0.0, mixer(MixerParameter.MIX_MODE), 0);
        plug(activity, 1);
        assertEquals(0, prefs().getInt("audio_mix_mode", -1));
    }

    private static void plug(Context context, int state) {
        // In ACTION_HEADSET_PLUG the state extra is 1 for plugged and 0 for unplugged; settle is
        // called so the receiver's work is processed before the caller asserts.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        settle(100);
    }

    @Test
    public void theNotificationInvitesToMix() {
        // notificationText is static and outlives each activity, so it is reset here to keep an
        // earlier test from changing the expected text.
        CrossDJActivity.notificationText = null;
        CrossDJActivity activity = startMain();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Cross DJ", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mix your Music !", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The flags are compared by equality, so the tap intent must carry FLAG_ACTIVITY_CLEAR_TOP
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(notification.contentIntent).getSavedIntent().getFlags());
    }

    @Test
    public void backClosesOneLayerAtATimeThenAsksToQuit() {
        CrossDJActivity activity = startMain();
        activity.findViewById(R.id.more_button).performClick();
        View loc = activity.findViewById(R.id.loc_button);
        loc.performClick();
        settle(500);

        // Back closes layers in order: the first press detaches the More view but leaves loc
        // selected, the second deselects loc without any dialog, and only the third asks to quit.
        activity.onBackPressed();
        settle(500);
        assertNull(activity.mMoreView.getParent());
        assertTrue(loc.isSelected());
        activity.onBackPressed();
        assertFalse(loc.isSelected());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You will quit Virtual DJ. Are you sure?", shadowOf(quit).getMessage().toString());
        // The negative button closes the dialog and the activity keeps running.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(100);
        assertFalse(quit.isShowing());
        assertFalse(activity.isFinishing());
    }
}
