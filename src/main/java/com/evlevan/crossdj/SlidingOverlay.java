/*
 * Builds the swappable per-deck views for a left and a right CrossAnimator and keeps both
 * containers showing the same child index. The constructor fixes the child indices for the layout,
 * then inflates a locator loop view and an FX view into each container, plus a mixer view on
 * phones, tagging each with player index 0 for the left deck or 1 for the right. It then makes
 * PLAYER_VIEW the visible child. Both toggle methods share currentIndex, so choosing the view
 * already shown falls back to PLAYER_VIEW on both decks at once.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.remixlive.crossdjvirtual.R;

public class SlidingOverlay{

    protected MixerView mixerLeft = null;
    protected MixerView mixerRight = null;
    /**
     * All the views that can be displayed for 1 deck
     */
    private CrossAnimator containerL, containerR;
    /**
     * Child positions inside each container; the tablet layout has no mixer, so MIX_VIEW is -1 and
     * every later index moves down by one (PLAYER_VIEW is 2 on a tablet, 3 on a phone).
     */
    public final int LOC_VIEW, MIX_VIEW, FX_VIEW, PLAYER_VIEW, PITCH_VIEW;

    /**
     * Index currently shown in both containers; it starts at PLAYER_VIEW and returns there
     * whenever the shown view is toggled off.
     */
    int currentIndex;

    public SlidingOverlay(final CrossAnimator containerLayoutL, final CrossAnimator containerLayoutR, boolean isTabletLayout) {
        containerL = containerLayoutL;
        containerR = containerLayoutR;

        if (isTabletLayout) {
            LOC_VIEW = 0;
            MIX_VIEW = -1;
            FX_VIEW = 1;
            PLAYER_VIEW = 2;
            PITCH_VIEW = 3;
        } else {
            LOC_VIEW = 0;
            MIX_VIEW = 1;
            FX_VIEW = 2;
            PLAYER_VIEW = 3;
            PITCH_VIEW = 4;
        }

        currentIndex = PLAYER_VIEW;

        // The initialized flag stays false while children are added and is set back to true once
        // all of them are in place.
        containerLayoutL.setIsInitialized(false);
        containerLayoutR.setIsInitialized(false);
        containerLayoutL.setVinylViewIndex(PLAYER_VIEW);
        containerLayoutR.setVinylViewIndex(PLAYER_VIEW);

        final Context context = containerLayoutL.getContext();

        //create a LocatorLoopView object for each deck
        LocatorLoopView locatorLoopViewLeft = (LocatorLoopView) LayoutInflater.from(context).inflate(R.layout.loop_view, null);
        LocatorLoopView locatorLoopViewRight = (LocatorLoopView) LayoutInflater.from(context).inflate(R.layout.loop_view, null);

        locatorLoopViewLeft.setPlayerIdx(0);
        locatorLoopViewRight.setPlayerIdx(1);

        // Views are added in ascending index order (LOC, then MIX on phones, then FX), so each
        // addView index comes right after the one before.
        containerL.addView(locatorLoopViewLeft, LOC_VIEW);
        containerR.addView(locatorLoopViewRight, LOC_VIEW);

        // Mixers are only built for the phone layout, so on a tablet mixerLeft and mixerRight stay
        // null.
        if (!isTabletLayout) {
            mixerLeft = (MixerView) LayoutInflater.from(containerL.getContext()).inflate(R.layout.mixer_view, containerL, false);
            mixerRight = (MixerView) LayoutInflater.from(containerR.getContext()).inflate(R.layout.mixer_view, containerR, false);
            mixerLeft.setPlayerIdx(0);
            mixerRight.setPlayerIdx(1);
            containerL.addView(mixerLeft, MIX_VIEW);
            containerR.addView(mixerRight, MIX_VIEW);
        }


        FxView fxLeft = (FxView) LayoutInflater.from(containerL.getContext()).inflate(R.layout.fx_view, containerL, false);
        FxView fxRight = (FxView) LayoutInflater.from(containerR.getContext()).inflate(R.layout.fx_view, containerR, false);
        fxLeft.setPlayerIdx(0);
        fxRight.setPlayerIdx(1);
        containerL.addView(fxLeft, FX_VIEW);
        containerR.addView(fxRight, FX_VIEW);

        containerLayoutL.setIsInitialized(true);
        containerLayoutR.setIsInitialized(true);

        containerLayoutL.setDisplayedChild(PLAYER_VIEW);
        containerLayoutR.setDisplayedChild(PLAYER_VIEW);
    }

    /**
     * The range is checked against the left container's child count only, so the tablet's MIX_VIEW
     * of -1 is rejected and false is returned with nothing changed. Example on a phone: with
     * currentIndex 3 (player), toggleExclusiveView(2) shows FX on both decks, and calling it again
     * with 2 goes back to 3.
     */
    public boolean toggleExclusiveView(int index) {

        boolean result = false;

        if (index >= 0 && index < containerL.getChildCount()) {

            if (currentIndex == index) {
                currentIndex = PLAYER_VIEW;
            } else {
                currentIndex = index;
            }
            containerL.setDisplayedChild(currentIndex);
            containerR.setDisplayedChild(currentIndex);
            result = true;

        }
        return result;
    }

    /**
     * Same toggle rule as toggleExclusiveView, but both containers jump straight to the new child
     * instead of animating.
     */
    public boolean toggleViewWithNoAnimation(int index) {

        boolean result = false;

        if (index >= 0 && index < containerL.getChildCount()) {

            if (currentIndex == index) {
                currentIndex = PLAYER_VIEW;
            } else {
                currentIndex = index;
            }

            containerL.setDisplayedChildWithoutAnimation(currentIndex);
            containerR.setDisplayedChildWithoutAnimation(currentIndex);
            result = true;
        }
        return result;

    }

}
