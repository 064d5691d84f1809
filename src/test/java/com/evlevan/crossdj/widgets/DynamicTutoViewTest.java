/*
 * Robolectric tests of the tutorial overlay on the main screen. setUp wraps its three listeners in
 * recording proxies, so each request is logged as text such as Tuto.needToCallMoreView[true] and
 * still reaches the activity, the FxView or the LocatorLoopView. Tests start the tutorial, advance
 * it with taps, and compare each step's log with PAGES and the step's flags. The last test draws
 * the overlay to check the hole over the settings button.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.FxView;
import com.evlevan.crossdj.LocatorLoopView;
import com.evlevan.crossdj.SettingsActivity;
import com.remixlive.crossdjvirtual.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class DynamicTutoViewTest {

    /**
     * Each is what recording writes for a call with no arguments, whose args array prints as [].
     */
    private static final String PLAYER = "Tuto.needToCallPlayerView[]", MIXER = "Tuto.needToCallMixerView[]",
            LOC = "Tuto.needToCallLocatorView[]", FX = "Tuto.needToCallFxView[]";
    /** The page each step asks for, in order. */
    private static final String[] PAGES = {PLAYER, PLAYER, MIXER, MIXER, MIXER, MIXER, MIXER, PLAYER,
            LOC, LOC, LOC, LOC, LOC, LOC, LOC, PLAYER, FX, FX, FX, PLAYER, PLAYER};

    private final List<String> mCalls = new ArrayList<String>();
    private CrossDJActivity mMain;
    private DynamicTutoView mTuto;

    @Before
    public void setUp() {
        // The static is cleared first so the view read below is the one this activity made, not
        // one left by an earlier test.
        CrossDJActivity.tutoView = null;
        mMain = Robolectric.buildActivity(CrossDJActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        mTuto = CrossDJActivity.tutoView;
        // Each listener is wrapped so that every request reaches the real view and is recorded.
        mTuto.setTutoListener(recording("Tuto", DynamicTutoView.TutoListener.class, mMain));
        View deckA = mMain.getPlayerFragment(0).getPlayerAreaView();
        mTuto.setTutoForFxListener(recording("Fx", DynamicTutoView.TutoForFxListener.class, find(deckA, FxView.class)));
        mTuto.setTutoForLocLoopListener(recording("Loc", DynamicTutoView.TutoForLocLoopListener.class, find(deckA, LocatorLoopView.class)));
    }

    @Test
    public void settingsResultRunsEveryStepThenGivesThePlayerPageBack() {
        // Menu item 0 opens settings for a result. Its tutorial button ends settings with
        // RESULT_OK, and handing that result back starts the tutorial.
        RoboMenu menu = new RoboMenu(mMain);
        mMain.onCreateOptionsMenu(menu);
        mMain.onMenuItemSelected(0, menu.getItem(0));
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        settings.findViewById(R.id.settings_tuto_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(mMain).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        // Each of the 21 steps asks for its page first. It then asks for the more, master downbeat
        // and precueing views, with a flag true only at steps 20, 19 and 6 respectively. Steps 16
        // to 19 add an FX layout call and steps 8 to 15 a locator one; step 9, for example,
        // expects Loc.needToCallSpecificLayout[false, true, false, false].
        for (int step = 0; step < PAGES.length; step++) {
            assertEquals(View.VISIBLE, mTuto.getVisibility());
            assertEquals("step " + step, PAGES[step], mCalls.get(0));
            List<String> expected = new ArrayList<String>(Arrays.asList(PAGES[step],
                    "Tuto.needToCallMoreView[" + (step == 20) + "]",
                    "Tuto.needToCallSetMasterDownBeatView[" + (step == 19) + "]",
                    "Tuto.needToCallPrecueingView[" + (step == 6) + "]"));
            if (step >= 16 && step <= 19)
                expected.add("Fx.needToCallSpecificLayout[" + (step == 17) + ", " + (step == 18) + "]");
            if (step >= 8 && step <= 15)
                expected.add("Loc.needToCallSpecificLayout[" + (step == 14) + ", " + (step == 9) + ", "
                        + (step >= 10 && step <= 12) + ", " + (step == 8) + "]");
            assertEquals("step " + step, expected, mCalls);
            if (step == 8)
                assertTrue(mMain.findViewById(R.id.loc_button).isSelected());
            if (step == 20)
                assertEquals(1, ((ViewGroup) mMain.findViewById(R.id.more_container)).getChildCount());
            mCalls.clear();
            tap(mTuto);
        }

        // The 21st tap ends the tutorial: the overlay hides, the player page is asked for and the
        // more container empties.
        assertEquals(View.GONE, mTuto.getVisibility());
        assertEquals(PLAYER, mCalls.get(0));
        assertTrue(mCalls.contains("Tuto.needToCallMoreView[false]"));
        assertEquals(0, ((ViewGroup) mMain.findViewById(R.id.more_container)).getChildCount());
    }

    @Test
    public void morePanelButtonOpensItAndBackLeavesIt() {
        mMain.findViewById(R.id.more_button).performClick();
        ShadowLooper.idleMainLooper();
        mMain.findViewById(R.id.tuto_button).performClick();
        assertEquals(View.VISIBLE, mTuto.getVisibility());
        // Nine taps reach a step with the locator button selected, so the back press has a locator
        // layout to undo.
        for (int step = 0; step < 9; step++)
            tap(mTuto);
        assertTrue(mMain.findViewById(R.id.loc_button).isSelected());
        mCalls.clear();

        // Back ends the tutorial part way, asking for the player page, clearing every locator flag
        // and deselecting the locator button.
        mMain.onBackPressed();
        assertEquals(View.GONE, mTuto.getVisibility());
        assertEquals(PLAYER, mCalls.get(0));
        assertTrue(mCalls.contains("Loc.needToCallSpecificLayout[false, false, false, false]"));
        assertFalse(mMain.findViewById(R.id.loc_button).isSelected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterTheMoreButtonTheSettingsStepHighlightsTheSettingsButton() {
        mMain.findViewById(R.id.more_button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        mMain.findViewById(R.id.tuto_button).performClick();
        // Twenty taps reach the step that highlights the settings button; native graphics mode
        // makes the bitmap below hold real pixels.
        for (int step = 0; step < 20; step++)
            tap(mTuto);
        View settings = mMain.findViewById(R.id.settingsButtonId);
        int[] button = new int[2], tuto = new int[2];
        settings.getLocationInWindow(button);
        mTuto.getLocationInWindow(tuto);
        Bitmap drawn = Bitmap.createBitmap(mTuto.getWidth(), mTuto.getHeight(), Bitmap.Config.ARGB_8888);
        mTuto.draw(new Canvas(drawn));
        // The settings button's centre is mapped into the overlay's own coordinates by subtracting
        // the overlay's window location; an alpha of 0 there means the overlay is clear over the
        // button.
        assertEquals(0, Color.alpha(drawn.getPixel(button[0] - tuto[0] + settings.getWidth() / 2, button[1] - tuto[1] + settings.getHeight() / 2)));
    }

    /**
     * Sends a down and an up at (10, 10) with the same time, then idles so the step change runs
     * before the next check.
     */
    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns a proxy for the one interface that logs name.method[args], with the null args of a
     * no-argument method logged as []. It then calls the same method on target by reflection.
     */
    private <T> T recording(final String name, Class<T> type, final Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                mCalls.add(name + "." + method.getName() + Arrays.toString(args == null ? new Object[0] : args));
                return method.invoke(target, args);
            }
        }));
    }

    /**
     * Depth-first search: returns v itself if it matches, otherwise the first match among its
     * children in order, or null if there is none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
