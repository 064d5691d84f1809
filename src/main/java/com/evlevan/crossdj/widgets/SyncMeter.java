package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Shows where each deck is within its current beat: deck A's mark in the top half, deck B's in
 * the bottom half. The decks are in phase when both marks are one above the other.
 */
public class SyncMeter extends View {

    public interface onSyncMeterSizeChangeListener {
        void onSyncMeterSizeChanged(int sz);
    }

    private final double[] mPhases = {-1, -1};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSyncMeterSizeChangeListener mSizeListener;

    public SyncMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSyncMeterSizeChangeListener(onSyncMeterSizeChangeListener listener) {
        mSizeListener = listener;
    }

    /**
     * @param phase 0..1 within the beat, or a negative value when the deck has no tempo.
     */
    public void setPhase(int playerIdx, double phase) {
        mPhases[playerIdx] = phase;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeListener != null) {
            mSizeListener.onSyncMeterSizeChanged(w);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(0, h / 2f, w, h / 2f, mPaint);
        for (int i = 0; i < 2; i++) {
            if (mPhases[i] >= 0) {
                float x = (float) (mPhases[i] * w);
                mPaint.setColor(CrossUtils.getPlayerColor(i));
                canvas.drawRect(x - 3, i * h / 2f, x + 3, (i + 1) * h / 2f, mPaint);
            }
        }
    }
}
