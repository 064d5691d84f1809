package com.evlevan.crossdj.widgets;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Touching a row's handle starts dragging that row; the drag carries an Intent with the row's
 * list position as int extra "position", for the rows' drop listeners.
 */
public class DragAndDropListView extends ListView implements View.OnTouchListener {

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouch(View handle, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;
        int position = getPositionForView(handle);
        if (position == INVALID_POSITION)
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        ClipData data = ClipData.newIntent("position", new Intent().putExtra("position", position));
        row.startDrag(data, new DragShadowBuilder(row), null, 0);
        return true;
    }
}
