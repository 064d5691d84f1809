package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

/**
 * A sampler pad's background, in a palette of three colours: [0] the pad, [1] the pressed pad,
 * [2] its border. Edit mode marks the 3x3 zones SamplerView reads on a touch: drag (top-left),
 * delete (top-right), rename (middle row), loop (bottom-left) and colour (bottom-right). Record
 * mode puts a red dot on the pad, and drag mode lights a pad that a dragged sample may drop on.
 */
public class SamplerPadDrawable extends Drawable {

    private static final int[] PRESSED = {android.R.attr.state_pressed};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;
    private int[] mColors = {0xFF33363D, 0xFF5A5F6B, 0xFF4A4D54};
    private int mAlpha = 255;
    private boolean mRecordMode, mEditMode, mDragEventMode;

    public SamplerPadDrawable(float density) {
        mDp = density;
    }

    /** A null palette keeps the current one. */
    public void setColors(int[] colors) {
        if (colors != null)
            mColors = colors;
        invalidateSelf();
    }

    public void setRecordMode(boolean recordMode) {
        mRecordMode = recordMode;
        invalidateSelf();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        invalidateSelf();
    }

    public void setDragEventMode(boolean dragEventMode) {
        mDragEventMode = dragEventMode;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        float stroke = 2 * mDp;
        r.inset(stroke, stroke);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDragEventMode ? Color.WHITE : mColors[StateSet.stateSetMatches(PRESSED, getState()) ? 1 : 0]);
        mPaint.setAlpha(mAlpha);
        canvas.drawRoundRect(r, 4 * mDp, 4 * mDp, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(mColors[2]);
        canvas.drawRoundRect(r, 4 * mDp, 4 * mDp, mPaint);
        if (mRecordMode) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFFE53935);
            canvas.drawCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 6, mPaint);
        }
        if (mEditMode) {
            // Each mark sits in the middle of its zone, in a square of half the zone's smaller side.
            float w = r.width() / 3, h = r.height() / 3, d = Math.min(w, h) / 4;
            float left = r.left + w / 2, right = r.right - w / 2, top = r.top + h / 2, bottom = r.bottom - h / 2;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left - d, top - d, left + d, top + d, mPaint);
            canvas.drawLine(right - d, top - d, right + d, top + d, mPaint);
            canvas.drawLine(right - d, top + d, right + d, top - d, mPaint);
            canvas.drawCircle(left, bottom, d, mPaint);
            canvas.drawLine(r.centerX() - 2 * d, r.centerY() + h / 2 - d, r.centerX() + 2 * d, r.centerY() + h / 2 - d, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColors[1]);
            canvas.drawCircle(right, bottom, d, mPaint);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
