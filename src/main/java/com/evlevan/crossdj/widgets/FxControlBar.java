/*
 * Fills the whole view with dark grey, then draws a 2dp strip along its bottom edge in the colour
 * CrossUtils gives for the stored player index; setPlayerIdx redraws with the new colour.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * The bar behind an effect's label and hold button, edged in its player's colour.
 */
public class FxControlBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPlayerIdx;

    public FxControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two density-independent pixels in screen pixels: at density 3 the strip runs from
        // getHeight() - 6 to getHeight().
        float line = 2 * getResources().getDisplayMetrics().density;
        mPaint.setColor(0xFF2A2D33);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        // Drawn after the background, so the strip lies over it.
        mPaint.setColor(CrossUtils.getPlayerColor(mPlayerIdx));
        canvas.drawRect(0, getHeight() - line, getWidth(), getHeight(), mPaint);
    }
}
