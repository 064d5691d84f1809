/*
 * Holds one value, draws it as a filled arc and a pointer over a 270-degree sweep, and reports
 * user drags to the listener. A touch down records the start Y and start value, and each move sets
 * the value from those two plus the finger's upward distance, so the knob follows the finger
 * without drift. positionListener sets the value from outside without calling the listener.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rotary knob of value 0..1 over 270 degrees, starting at android:progress percent (default
 * 50). Dragging up turns it up; a full turn takes 200dp. The engine moves it through
 * positionListener.
 */
public class Knob extends View {

    public interface OnKnobChangeListener {
        void valueChanged(Knob knob, float value);
    }

    private float mValue;
    private float mTouchStartY;
    private float mTouchStartValue;
    private OnKnobChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.progress});
        // android:progress is read as an int percent and is 50 when unset, so 75 gives a start
        // value of 0.75.
        mValue = a.getInt(0, 50) / 100f;
        a.recycle();
    }

    public void setOnKnobChangeListener(OnKnobChangeListener listener) {
        mListener = listener;
    }

    /**
     * Called from the engine by name with "(D)V": the parameter's value in 0..1.
     */
    public void positionListener(double value) {
        // Not clamped here, and the listener is not called, so a value set by the engine does not
        // echo back through valueChanged.
        mValue = (float) value;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the vertical drag for itself.
                getParent().requestDisallowInterceptTouchEvent(true);
                mTouchStartY = event.getY();
                mTouchStartValue = mValue;
                break;
            case MotionEvent.ACTION_MOVE:
                float range = 200 * getResources().getDisplayMetrics().density;
                // At density 2 the range is 400px, so a start value of .5 and a finger 100px above
                // its start give .75. A finger 300px below its start gives -.25, which is clamped
                // to 0.
                float value = Math.max(0, Math.min(1, mTouchStartValue + (mTouchStartY - event.getY()) / range));
                // Only a changed value redraws and notifies, so moves held past a limit send
                // nothing.
                if (value != mValue) {
                    mValue = value;
                    invalidate();
                    if (mListener != null) {
                        mListener.valueChanged(this, value);
                    }
                }
                break;
        }
        // True for every action, down included, so the knob keeps getting the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 10;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centred on the radius, so subtracting a whole stroke keeps the arc inside
        // the padded square.
        float radius = size / 2 - stroke;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xff2d2f32);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0xff4a4d54);
        // Canvas angles run clockwise from three o'clock, so the sweep starts at the lower left
        // and ends at the lower right (405 = 45 degrees), leaving the gap at the bottom.
        canvas.drawArc(mArcRect, 135, 270, false, mPaint);
        mPaint.setColor(0xff33b5e5);
        canvas.drawArc(mArcRect, 135, 270 * mValue, false, mPaint);
        // Same angle as the arc's end, so 0.5 gives 270 degrees and the pointer points straight
        // up.
        double angle = Math.toRadians(135 + 270 * mValue);
        mPaint.setColor(0xffe5e5e5);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, mPaint);
    }
}
