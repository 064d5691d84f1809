package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A cue-point pad. Its locator number is its android:tag; the numbers follow each other inside a
 * pad layout. It is lit (selected) while its locator is set, and framed in red in remove mode.
 */
public class LocatorButton extends CrossButton {

    private final Paint mRemovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRemoveState;

    public LocatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIsPad(true);
        mRemovePaint.setColor(0xFFE53935);
        mRemovePaint.setStyle(Paint.Style.STROKE);
        mRemovePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getLocatorNum() {
        return Integer.parseInt(getTag().toString());
    }

    public void setState(boolean isSet) {
        setSelected(isSet);
    }

    public void setRemoveState(boolean removeState) {
        mRemoveState = removeState;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRemoveState) {
            float inset = 2 * mRemovePaint.getStrokeWidth();
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mRemovePaint);
        }
    }
}
