package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.remixlive.crossdjvirtual.R;

/**
 * The top band between the decks: the sync meter, always shown, and the beatmatcher (both decks'
 * waveforms), shown in place of the decks' track infos.
 */
public class SyncAndBeatMatcherLayout extends RelativeLayout {

    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void shouldShowBeatmatcher(boolean show) {
        View beatMatcher = findViewById(R.id.beatmatcher_layout);
        beatMatcher.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            beatMatcher.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
    }
}
