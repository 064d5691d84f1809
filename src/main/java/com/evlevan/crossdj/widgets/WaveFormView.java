package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One deck's track strip in the beatmatcher: the played part in the deck's colour and a cursor at
 * the play position.
 */
public class WaveFormView extends View {

    private final Paint mPaint = new Paint();
    private int mColor = Color.GRAY;
    private double mPosition = 0;

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    /**
     * @param position 0..1 of the loaded track.
     */
    public void setPosition(double position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = (float) (mPosition * getWidth());
        mPaint.setColor(mColor);
        canvas.drawRect(0, getHeight() / 4f, x, getHeight() * 3 / 4f, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(x - 1, 0, x + 1, getHeight(), mPaint);
    }
}
