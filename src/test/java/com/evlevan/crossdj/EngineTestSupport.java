package com.evlevan.crossdj;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Shared steps of the mixer, crossfader and More panel tests: start, settle, touch. */
final class EngineTestSupport {

    private EngineTestSupport() {
    }

    /** Billing answers first, so each pack is as this test's account holds it. */
    static CrossDJActivity startMain() {
        ShadowLooper.idleMainLooper();
        CrossDJActivity activity = Robolectric.setupActivity(CrossDJActivity.class);
        settle(100);
        return activity;
    }

    /** Runs the main looper for the given time, animations and layout included. */
    static void settle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static double mixer(CrossInstanceAbstraction.MixerParameter parameter) {
        return CrossDJApplication.cross.getMixerParameter(parameter);
    }
}
