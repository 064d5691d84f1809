/*
 * Runs a linear ramp by reposting one Runnable on a Handler every TICK_MS. Each tick measures the
 * uptime elapsed since start and reports the interpolated value; the last tick reports the exact
 * target, then interpolatorFinished. isFading is the shared state: start sets it, and the final
 * tick or stop clears it. The Handler is built with the engine, so ticks run on the Looper of the
 * thread that constructed it.
 */
package com.evlevan.crossdj;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A linear ramp from one value to another over a duration. Values are reported every tick on the
 * thread that started it, ending with the target value and interpolatorFinished.
 */
public class InterpolatorEngine {

    public interface Listener {
        void interpolatorNewValue(InterpolatorEngine engine, double value);

        void interpolatorFinished(InterpolatorEngine engine);

        void interpolatorStopped(InterpolatorEngine engine);
    }

    /**
     * Ticks may arrive later than 20 ms, but each value comes from the real elapsed time, so the
     * ramp still ends at the set duration.
     */
    private static final long TICK_MS = 20;

    public boolean isFading = false;
    private final Listener mListener;
    private final Handler mHandler = new Handler();
    private double mFrom, mTo, mDuration;
    private long mStartTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            double elapsed = SystemClock.uptimeMillis() - mStartTime;
            // With a duration of 0 or less, the first tick reports the target at once and
            // finishes.
            if (elapsed >= mDuration) {
                isFading = false;
                mListener.interpolatorNewValue(InterpolatorEngine.this, mTo);
                mListener.interpolatorFinished(InterpolatorEngine.this);
            } else {
                // Example: from 0 to 1 over 1000 ms, a tick at 250 ms elapsed reports 0.25.
                mListener.interpolatorNewValue(InterpolatorEngine.this, mFrom + (mTo - mFrom) * elapsed / mDuration);
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public InterpolatorEngine(Listener listener) {
        mListener = listener;
    }

    public void start(double from, double to, double durationMs) {
        mFrom = from;
        mTo = to;
        mDuration = durationMs;
        mStartTime = SystemClock.uptimeMillis();
        isFading = true;
        mHandler.post(mTick);
    }

    /**
     * Stops a running ramp; notifyListener reports it through interpolatorStopped.
     */
    public void stop(boolean notifyListener) {
        // The pending tick is removed even when no ramp is running. interpolatorStopped is sent
        // only if a ramp was cut short, never after one that has finished.
        mHandler.removeCallbacks(mTick);
        if (isFading) {
            isFading = false;
            if (notifyListener) {
                mListener.interpolatorStopped(this);
            }
        }
    }
}
