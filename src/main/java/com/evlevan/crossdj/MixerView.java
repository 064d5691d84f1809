/*
 * A mixer strip for one of two players: setPlayerIdx binds its sliders, vumeter and cue-monitor
 * button. Slider moves and monitor clicks are sent to the shared cross engine as MixerParameter
 * values. Native callbacks registered on attach push engine values back into the sliders and
 * monitor button, and they are unregistered on detach. setPlayerIdx is expected to run before the
 * view is attached, because until then the slider fields are null and would be what gets
 * registered.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.CrossDJActivity.tutoView;
import static com.evlevan.crossdj.CrossDJApplication.cross;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.MixerParameter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.CrossSlider.OnBlockingSliderTouchListener;
import com.evlevan.crossdj.widgets.Vumeter;

public class MixerView extends LinearLayout implements CrossSlider.OnCrossSliderChangeListener {

    /**
     * 0 selects the A parameters and is the only index that reports tutorial zones; every other
     * value selects B, but the child reordering runs only for exactly 1.
     */
    private int PlayerIdx = 0;
    private ImageButton monitorButton = null;
    /**
     * Local copy of the cue state, flipped by clicks and overwritten by monitorListener, so the
     * next click toggles from the engine's latest value.
     */
    boolean isMonitoring = false;
    private CrossSlider gainSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;

    public MixerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MixerView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNativeListeners();
    }

    /**
     * Removes the same five listeners that registerNativeListeners adds, so an attach/detach pair
     * leaves no callbacks pointing at this view.
     */
    protected void unRegisterNativeListeners() {
        cross.unRegisterListener(CBTarget.MIXER, gainSlider);
        cross.unRegisterListener(CBTarget.MIXER, hiSlider);
        cross.unRegisterListener(CBTarget.MIXER, lowSlider);
        cross.unRegisterListener(CBTarget.MIXER, midSlider);
        cross.unRegisterListener(CBTarget.MIXER, this);
    }

    protected void registerNativeListeners() {
        String suffix;

        // Mirrors the A/B choice in setPlayerIdx, so the native parameter names match the
        // MixerParameter tags on the sliders.
        if (PlayerIdx == 0) {
            suffix = "A";
        } else {
            suffix = "B";
        }

        // The trailing strings are a class path, a method name and a JNI descriptor; (D)V is a
        // method taking one double and returning void.
        cross.registerListener(CBTarget.MIXER, "volume" + suffix, "widgets/CrossSlider", "progressListener", "(D)V", gainSlider);
        cross.registerListener(CBTarget.MIXER, "bass" + suffix, "widgets/CrossSlider", "progressListener", "(D)V", lowSlider);
        cross.registerListener(CBTarget.MIXER, "mid" + suffix, "widgets/CrossSlider", "progressListener", "(D)V", midSlider);
        cross.registerListener(CBTarget.MIXER, "treble" + suffix, "widgets/CrossSlider", "progressListener", "(D)V", hiSlider);
        // (I)V routes the engine's cue state for this player to monitorListener(int) below.
        cross.registerListener(CBTarget.MIXER, "cueMonitor" + suffix, "MixerView", "monitorListener", "(I)V", this);
    }

    /**
     * Each slider is tagged with its MixerParameter so that onSliderProgressWillChange can find
     * the engine target from the slider alone.
     */
    public void setPlayerIdx(int playerIdx) {
        PlayerIdx = playerIdx;

        /// GET VIEWS
        gainSlider = (CrossSlider) findViewById(R.id.gainSlider);
        gainSlider.setTag(PlayerIdx == 0 ? MixerParameter.VOLUME_A : MixerParameter.VOLUME_B);
        lowSlider = (CrossSlider) findViewById(R.id.lowSlider);
        lowSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_BASS_A : MixerParameter.EQ_BASS_B);
        midSlider = (CrossSlider) findViewById(R.id.midSlider);
        midSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_MID_A : MixerParameter.EQ_MID_B);
        hiSlider = (CrossSlider) findViewById(R.id.hiSlider);
        hiSlider.setTag(PlayerIdx == 0 ? MixerParameter.EQ_TREBBLE_A : MixerParameter.EQ_TREBBLE_B);
        lowSlider.setPlayerIdx(PlayerIdx);
        midSlider.setPlayerIdx(PlayerIdx);
        hiSlider.setPlayerIdx(PlayerIdx);

        Vumeter playerMeter = (Vumeter) findViewById(R.id.playerMeter);
        playerMeter.setVolumeColor(CrossUtils.getPlayerColor(playerIdx));
        // The volumes listener numbers channels from 1, so player 0 feeds meter 1 and any other
        // player feeds meter 2.
        CrossDJActivity.volumesListener.setVumeter(PlayerIdx == 0 ? 1 : 2, playerMeter);

        monitorButton = (ImageButton) findViewById(R.id.cueMonitor);

        // Player B's strip detaches its label block, spacers and monitor button and re-adds them
        // in a different order. On phones only the labels and the label spacer come back, so the
        // monitor button and its spacer stay out of the layout.
        if (PlayerIdx == 1) {
            View textlayout = findViewById(R.id.eqLabelLayout);
            View spacer = findViewById(R.id.labelSpacerB);
            View cueMonitorSpacer = findViewById(R.id.cueMonitorSpacer);
            removeView(textlayout);
            removeView(spacer);
            removeView(monitorButton);
            removeView(cueMonitorSpacer);
            if (CrossDJActivity.isLayoutTablet) {
                textlayout.setBackground(getResources().getDrawable(R.drawable.abc_dialog_material_background));
                // Some layouts have no cueMonitorSpacer, so findViewById returned null and there
                // is nothing to re-add.
                if (cueMonitorSpacer != null) {
                    addView(cueMonitorSpacer, 0);
                }
                addView(spacer);
                // removeView only detaches direct children, so a button nested deeper still has a
                // parent and addView would throw IllegalStateException; it is added only when
                // free.
                if (monitorButton.getParent() == null) {
                    addView(monitorButton);
                }
                addView(textlayout);
            } else {
                addView(textlayout);
                addView(spacer, 0);
            }
            monitorButton.setBackgroundResource(R.drawable.abc_list_pressed_holo_light);
        }
        else {
            // Player A alone reports its controls' window rectangles to the tutorial overlay on
            // every layout pass. Example: left 10, right 70, top 0, bottom 300 at window position
            // (200, 400) gives the zone (200, 400, 260, 700).
            gainSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int locations[] = new int[2];
                    v.getLocationInWindow(locations);
                    tutoView.setVolumeZone(locations[0], locations[1], locations[0]+(right-left), locations[1]+(bottom-top));
                }
            });

            hiSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int locations[] = new int[2];
                    v.getLocationInWindow(locations);
                    tutoView.setHiEqZone(locations[0], locations[1], locations[0]+(right-left), locations[1]+(bottom-top));
                }
            });
            midSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int locations[] = new int[2];
                    v.getLocationInWindow(locations);
                    tutoView.setMidEqZone(locations[0], locations[1], locations[0]+(right-left), locations[1]+(bottom-top));
                }
            });
            lowSlider.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int locations[] = new int[2];
                    v.getLocationInWindow(locations);
                    tutoView.setLowEqZone(locations[0], locations[1], locations[0]+(right-left), locations[1]+(bottom-top));
                }
            });
            monitorButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int locations[] = new int[2];
                    v.getLocationInWindow(locations);
                    // Unlike the slider zones, the monitor zone is passed as a Rect built from the
                    // same window-origin-plus-size numbers.
                    Rect monitorBtnZone = new Rect(locations[0], locations[1], locations[0]+(right-left), locations[1]+(bottom-top));
                    tutoView.setMonitorBtnZone(monitorBtnZone);
                }
            });
        }

        /*******************************************
         * live listeners
         *******************************************/
        gainSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);
        Context context = getContext();
        // Only the gain slider's touch listener gets the extra true flag; the three EQ sliders use
        // the two-argument form.
        OnBlockingSliderTouchListener gainSliderTouch = new OnBlockingSliderTouchListener(context, gainSlider, true);
        OnBlockingSliderTouchListener eqLowTouch = new OnBlockingSliderTouchListener(context, lowSlider);
        OnBlockingSliderTouchListener eqMidTouch = new OnBlockingSliderTouchListener(context, midSlider);
        OnBlockingSliderTouchListener eqHiTouch = new OnBlockingSliderTouchListener(context, hiSlider);
        gainSlider.setOnTouchListener(gainSliderTouch);
        lowSlider.setOnTouchListener(eqLowTouch);
        midSlider.setOnTouchListener(eqMidTouch);
        hiSlider.setOnTouchListener(eqHiTouch);

        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before sending, so the engine receives the new state: 1.0
                // for on, 0.0 for off.
                isMonitoring = !isMonitoring;
                cross.setMixerParameter(PlayerIdx == 0 ? MixerParameter.MONITOR_A : MixerParameter.MONITOR_B, isMonitoring ? 1.0 : 0.0);
            }
        });
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, int newProgress) {
        MixerParameter param = (MixerParameter) slider.getTag();
        cross.setMixerParameter(param, (double) newProgress / (slider.getMaxProgress() - slider.getMinProgress()));
    }

    /**
     * Does nothing before setPlayerIdx has bound monitorButton. The spacer is toggled together
     * with the button so hiding one does not leave a gap.
     */
    public void setShowMonitorButton(boolean shouldShow) {
        if (monitorButton != null) {
            monitorButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            View cueMonitorSpacer = findViewById(R.id.cueMonitorSpacer);
            if (cueMonitorSpacer != null) {
                cueMonitorSpacer.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Relies on setPlayerIdx having set gainSlider. Hiding swaps the per-band labels for a single
     * text label inserted as the second child.
     */
    public void setHideMixerThumbs(boolean hide) {
        gainSlider.hideThumb(hide);
        View gainMixerLabel = findViewById(R.id.gainLabelMixer);
        View midMixerLabel = findViewById(R.id.midLabelMixer);
        View lowMixerLabel = findViewById(R.id.lowLabelMixer);

        if (gainMixerLabel != null) {
            gainMixerLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        if (midMixerLabel != null) {
            midMixerLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        if (lowMixerLabel != null) {
            lowMixerLabel.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

        if (hide) {
            TextView externalMixerLabel = new TextView(getContext());
            // The tag is how the show path below finds this label again for removal.
            externalMixerLabel.setTag("Label_externalMixer");

            externalMixerLabel.setText("External Mixer Mode");
            externalMixerLabel.setTextColor(Color.WHITE);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            // A zero width with weight 70 lets the label share the row's width with its weighted
            // siblings instead of sizing to its text.
            params.weight = 70.0f;
            externalMixerLabel.setGravity(Gravity.CENTER);
            externalMixerLabel.setLayoutParams(params);

            addView(externalMixerLabel, 1);
        }
        else {
            // findViewWithTag searches this view and its descendants for the label added on the
            // hide path.
            View externalMixerLabel = findViewWithTag("Label_externalMixer");
            if (externalMixerLabel != null) {
                removeView(externalMixerLabel);
            }
        }
    }

    /**
     * Called from native code with a nonzero value meaning monitoring is on. It only updates local
     * state and the button's selected look; it sends nothing back to the engine, so a callback
     * cannot echo into another setMixerParameter.
     */
    public void monitorListener(int isMonitor) {
        isMonitoring = isMonitor != 0;
        monitorButton.setSelected(isMonitor != 0);
    }
}
