/*
 * Robolectric tests of the splash screen's two paths, chosen by the is_agreed_policy default
 * preference. On a first run, the content root's first two children are a Start button and a terms
 * line. The terms line starts a view intent, and Start stores the agreement, starts
 * CrossDJActivity and finishes the splash. Once the policy is agreed, the root has no children and
 * the next screen starts by itself after five seconds.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;


import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunShowsStartAndTermsAndStartReachesTheMainScreen() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ViewGroup layout = (ViewGroup) splash.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) layout.getChildAt(0);
        assertNotNull(root.getBackground());
        Button start = (Button) root.getChildAt(0);
        TextView terms = (TextView) root.getChildAt(1);
        assertEquals("START", start.getText().toString());
        assertEquals("By proceeding, you agree to the Terms of Service", terms.getText().toString());
        // An AppEvent log entry is written during setup, and an Ad entry once Start is pressed.
        assertFalse(ShadowLog.getLogsForTag("AppEvent").isEmpty());

        terms.performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://terms.example/policy", browser.getDataString());

        start.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CrossDJActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("Ad").isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_agreed_policy", false));

        // Building the main activity from the started intent makes it register itself as
        // CrossDJApplication.mainActivity.
        CrossDJActivity main = Robolectric.buildActivity(CrossDJActivity.class, next).setup().get();
        assertSame(main, CrossDJApplication.mainActivity);
    }

    @Test
    public void laterRunGoesOnByItselfAfterFiveSeconds() {
        // Committed synchronously before the activity exists, since the empty root below shows the
        // choice is read while the activity is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_agreed_policy", true).commit();
        long beforeStart = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        long started = SystemClock.uptimeMillis();
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, root.getChildCount());
        assertNotNull(root.getBackground());

        // Each idle advances the looper clock to a set mark. The first mark is beforeStart + 4999,
        // at most 4999 ms after the splash started, where nothing may have started yet. The second
        // is started + 5000, at least 5000 ms after. If setup took 0 ms, that is 4999 ms and then
        // 1 ms more.
        ShadowLooper.idleMainLooper(beforeStart + 4999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(started + 5000 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CrossDJActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
