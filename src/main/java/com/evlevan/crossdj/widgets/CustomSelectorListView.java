package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose selection a controller moves row by row; the selected row shows as activated.
 */
public class CustomSelectorListView extends ListView {

    public CustomSelectorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void moveControlledSelection(boolean forward) {
        if (getCount() == 0)
            return;
        int position = getCheckedItemPosition();
        position = position == INVALID_POSITION ? 0 : Math.max(0, Math.min(getCount() - 1, position + (forward ? 1 : -1)));
        setItemChecked(position, true);
        smoothScrollToPosition(position);
    }
}
