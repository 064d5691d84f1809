package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its pads out in two rows of equal cells, in child order, and hands each pad's click, touch
 * and drag events to the listener with the pad's index. A small gap around each pad leaves touches
 * between pads to the layout itself.
 */
public class GridPadLayout extends ViewGroup {

    public interface OnPadEventListener {
        void onPadClick(View v, int padIdx);

        boolean onPadDragEvent(View v, int padIdx, DragEvent e);

        boolean onPadTouch(View v, int padIdx, MotionEvent e);
    }

    public GridPadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes a touch that starts between pads, so that its listener sees the whole gesture.
        setClickable(true);
    }

    public void setOnPadEventListener(final OnPadEventListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            final int padIdx = i;
            View pad = getChildAt(i);
            pad.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPadClick(v, padIdx);
                }
            });
            pad.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return listener.onPadTouch(v, padIdx, event);
                }
            });
            pad.setOnDragListener(new OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    return listener.onPadDragEvent(v, padIdx, event);
                }
            });
        }
    }

    private int gap() {
        return Math.round(2 * getResources().getDisplayMetrics().density);
    }

    private int columns() {
        return Math.max(1, (getChildCount() + 1) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cellWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width / columns() - 2 * gap()), MeasureSpec.EXACTLY);
        int cellHeight = MeasureSpec.makeMeasureSpec(Math.max(0, height / 2 - 2 * gap()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(cellWidth, cellHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = (r - l) / columns();
        int cellHeight = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            int x = i % columns() * cellWidth;
            int y = i / columns() * cellHeight;
            getChildAt(i).layout(x + gap(), y + gap(), x + cellWidth - gap(), y + cellHeight - gap());
        }
    }
}
