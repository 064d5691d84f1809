package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the main screen (layout activity_main): the two decks, the mixer or the page switches,
 * the crossfader, the More panel and the tutorial overlay.
 */
public class MainCrossDJLayout extends RelativeLayout {

    public MainCrossDJLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
