/*
 * Shared helpers for the performance page tests: a logging engine subclass that the app uses as
 * its engine, and a start method that puts it in place and opens the main screen. It also has
 * helpers that advance the main looper, send touches and search the view tree. The static engine
 * field points at the engine of the latest start, so tests read engine.calls after calling start.
 * start clears the log last, leaving only the calls the test itself causes.
 */
package com.evlevan.crossdj;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shared steps of the performance page tests: the main screen on a logging engine, touches, finds. */
public final class PerformanceTestSupport {

    /** The engine stand-in, logging the calls of the performance pages. */
    public static class Engine extends CrossNativeInterface {
        /**
         * One entry per overridden call, in call order, written as the name or value, then the
         * player index, then the argument. Tests compare these strings exactly.
         */
        public final List<String> calls = new ArrayList<>();

        Engine() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setPlayerParameter(int playerIdx, PlayerParameter parameter, double value) {
            calls.add(parameter + " " + playerIdx + " " + value);
            super.setPlayerParameter(playerIdx, parameter, value);
        }

        @Override
        public void locatorAction(int playerIdx, int locatorNum, LocatorAction action) {
            calls.add(action + " " + playerIdx + " " + locatorNum);
            super.locatorAction(playerIdx, locatorNum, action);
        }

        @Override
        public void activateFx(int playerIdx, boolean on) {
            calls.add("fx " + playerIdx + " " + on);
            super.activateFx(playerIdx, on);
        }

        @Override
        public void setFxParam(int playerIdx, double x, double y) {
            calls.add("xy " + playerIdx + " " + x + " " + y);
            super.setFxParam(playerIdx, x, y);
        }

        /**
         * Logs the downbeat but does not pass it on to the super method, unlike the other
         * overrides.
         */
        @Override
        public void setMasterDownBeat(int playerIdx) {
            calls.add("downbeat " + playerIdx);
        }

        @Override
        public void loadTrack(int playerIdx, String path, String trackId) {
            calls.add("load " + playerIdx + " " + trackId);
            super.loadTrack(playerIdx, path, trackId);
        }

        @Override
        public void setPlayerState(int playerIdx, PlayerState state) {
            calls.add(state + " " + playerIdx);
            super.setPlayerState(playerIdx, state);
        }
    }

    public static Engine engine;

    private PerformanceTestSupport() {
    }

    /** Starts the main screen on a new logging engine, then taps the page switch (0: none). */
    public static CrossDJActivity start(int pageSwitch) {
        // The billing state of the test's Play account first.
        settle(0);
        // The engine must be in CrossDJApplication.cross before the activity is set up, so the
        // screen talks to it from its first call.
        engine = new Engine();
        CrossDJApplication.cross = engine;
        CrossDJActivity activity = Robolectric.setupActivity(CrossDJActivity.class);
        settle(100);
        // 0 means no page switch. Otherwise the 1000 ms wait lets the page change finish.
        if (pageSwitch != 0) {
            activity.findViewById(pageSwitch).performClick();
            settle(1000);
        }
        // Clearing after setup and after the switch leaves only the test's own calls.
        engine.calls.clear();
        return activity;
    }

    public static void settle(long ms) {
        // Advances the main looper's clock by ms and runs each task due by then, so delayed
        // repeats and animations happen in test time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static void touch(View view, int action, float x, float y) {
        // Every event has down time 0 and meta state 0; only the action and position change.
        // Recycling returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press and release in the middle of the view. */
    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Deck A's view of the type. */
    public static <T> T find(View view, Class<T> type) {
        // Throws if the tree holds no view of the type.
        return findAll(view, type, new ArrayList<T>()).get(0);
    }

    public static <T> List<T> findAll(View view, Class<T> type, List<T> found) {
        // Checks a view before its children, depth first, so list order follows the tree's child
        // order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findAll(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }
}
