package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * The pages of one deck (locators and loops, mixer on phones, FX, player), one shown at a time.
 * While not initialized, page changes (also those caused by inserts) are not animated.
 */
public class CrossAnimator extends ViewAnimator {

    private static final int DURATION_MS = 250;

    private int mPlayerIdx;
    private boolean mIsInitialized = true;
    private int mVinylViewIndex = 0;

    public CrossAnimator(Context context) {
        this(context, null);
    }

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    public void setIsInitialized(boolean isInitialized) {
        mIsInitialized = isInitialized;
    }

    public void setVinylViewIndex(int vinylViewIndex) {
        mVinylViewIndex = vinylViewIndex;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        if (!mIsInitialized || whichChild == getDisplayedChild()) {
            setDisplayedChildWithoutAnimation(whichChild);
            return;
        }
        // Other pages come down from the top and push the shown one down; the vinyl page comes
        // back up from the bottom and pushes the shown one up.
        boolean toVinyl = whichChild == mVinylViewIndex;
        setInAnimation(slide(toVinyl ? 1 : -1, 0));
        setOutAnimation(slide(0, toVinyl ? -1 : 1));
        super.setDisplayedChild(whichChild);
    }

    public void setDisplayedChildWithoutAnimation(int whichChild) {
        setInAnimation(null);
        setOutAnimation(null);
        super.setDisplayedChild(whichChild);
    }

    private Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION_MS);
        return animation;
    }
}
