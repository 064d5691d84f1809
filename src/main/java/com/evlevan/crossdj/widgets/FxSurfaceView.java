package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The XY pad of one player's effect. It draws the position ("xy": x and y in 0..1, y upwards) and
 * the on/off state ("fx_enabled") that the engine reports, from the engine's thread, and a demo
 * position for the tutorial.
 */
public class FxSurfaceView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPlayerIdx;
    /** A negative x means no position is shown. */
    private volatile float mX = -1, mY;
    private volatile boolean mEnabled;

    public FxSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        invalidate();
    }

    public void positionListener(float[] xy, int len) {
        if (len >= 2) {
            mX = xy[0];
            mY = xy[1];
            postInvalidate();
        }
    }

    public void fxEnabledListener(int enabled) {
        mEnabled = enabled != 0;
        postInvalidate();
    }

    public void resetCoordinates() {
        mX = -1;
        postInvalidate();
    }

    /** Shows (true) or clears a demo position, for the tutorial. */
    public void setFakePosition(boolean show) {
        mX = show ? .7f : -1;
        mY = .6f;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), dp = getResources().getDisplayMetrics().density;
        int color = CrossUtils.getPlayerColor(mPlayerIdx);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFF1E2026);
        canvas.drawRect(0, 0, w, h, mPaint);
        mPaint.setStrokeWidth(dp);
        mPaint.setColor(0xFF3A3D45);
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(w * i / 4, 0, w * i / 4, h, mPaint);
            canvas.drawLine(0, h * i / 4, w, h * i / 4, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * dp);
        mPaint.setColor(mEnabled ? color : 0xFF4A4D54);
        canvas.drawRect(dp, dp, w - dp, h - dp, mPaint);
        if (mX >= 0) {
            float x = mX * w, y = (1 - mY) * h;
            mPaint.setColor(color);
            canvas.drawLine(x, 0, x, h, mPaint);
            canvas.drawLine(0, y, w, y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y, 12 * dp, mPaint);
        }
    }
}
