/*
 * Draws a segmented level meter: setVolume and setVolumeColor store a value and invalidate, and
 * onDraw works out from the current size and that value which of the 12 segments are lit.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A level meter of 12 segments along its longer side (bottom to top when vertical), lit in its
 * volume colour up to the last level, 0..1.
 */
public class Vumeter extends View {

    private static final int SEGMENTS = 12;
    private final Paint mPaint = new Paint();
    private int mVolumeColor = 0xffffffff;
    private float mVolume = 0;

    public Vumeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVolumeColor(int color) {
        mVolumeColor = color;
        invalidate();
    }

    public void setVolume(float volume) {
        mVolume = volume;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean vertical = getHeight() > getWidth();
        // Each segment gets an equal share of the longer side, and a fifth of it is left as a gap;
        // a 240 px tall meter gives step 20 and gap 4.
        float step = (vertical ? getHeight() : getWidth()) / (float) SEGMENTS;
        float gap = step / 5;
        for (int i = 0; i < SEGMENTS; i++) {
            // The lit count is the volume times 12, rounded: 0.5 lights segments 0 to 5, 0.04
            // rounds to 0 and lights none, and anything from about 0.96 up lights all 12.
            mPaint.setColor(i < Math.round(mVolume * SEGMENTS) ? mVolumeColor : 0xff2d2f32);
            if (vertical) {
                // Segment i fills from the bottom, spanning height-(i+1)*step+gap to
                // height-i*step, so its gap sits above it; with height 240, segment 0 covers 224
                // to 240.
                canvas.drawRect(0, getHeight() - (i + 1) * step + gap, getWidth(), getHeight() - i * step, mPaint);
            } else {
                // Horizontally the gap is taken from the right end of each segment instead.
                canvas.drawRect(i * step, 0, (i + 1) * step - gap, getHeight(), mPaint);
            }
        }
    }
}
