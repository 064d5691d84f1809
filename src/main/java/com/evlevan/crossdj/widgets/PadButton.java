package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A sampler pad: its sample's name over a SamplerPadDrawable, a white frame while the sample plays
 * and a ring at the top while it loops. The engine may report both from its own thread.
 */
public class PadButton extends TextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean mPlaying, mLooping;
    private boolean mEmpty = true;

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new SamplerPadDrawable(getResources().getDisplayMetrics().density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setEmpty(true);
    }

    public void resetPadState() {
        mPlaying = false;
        mLooping = false;
        setPressed(false);
        invalidate();
    }

    /** An empty pad has no sample: it is drawn dimmed. */
    public void setEmpty(boolean empty) {
        mEmpty = empty;
        getBackground().setAlpha(empty ? 90 : 255);
    }

    public boolean isEmpty() {
        return mEmpty;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
        postInvalidate();
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float m = 3 * mPaint.getStrokeWidth();
        if (mPlaying)
            canvas.drawRect(m, m, getWidth() - m, getHeight() - m, mPaint);
        if (mLooping)
            canvas.drawCircle(getWidth() / 2f, 2 * m, m, mPaint);
    }
}
