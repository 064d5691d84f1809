/*
 * A player deck's locator and loop panel. Pad touches and button clicks become locator actions and
 * LOOP, LOOP_LENGTH and LOOP_MODE player parameters on the shared CrossDJApplication.cross
 * instance. Native callbacks registered on attach then flow back through loopListener and
 * stateListener, which update the local loop and pad state and repaint on the UI thread.
 * setPlayerIdx must run after inflation, because it wires every child and, for the second player,
 * mirrors the layout. A slip button toggles between the locator/autoloop controls and a row of
 * momentary slip-loop pads.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.CrossInstanceAbstraction.AutoLoopLengthId;
import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.LocatorAction;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

/**
 * Builds and swaps drawables on size changes, repositions the loop picto next to its text, and
 * feeds on-screen rectangles of several controls to the tutorial view only for player 0.
 */
public class LocatorLoopView extends RelativeLayout implements View.OnClickListener, DynamicTutoView.TutoForLocLoopListener {
    /**
     * Chooses the callback target (0 is PLAYER_A, anything else PLAYER_B) and which layout branch
     * setPlayerIdx applies; stays 0 until setPlayerIdx is called.
     */
    int playerIdx;
    ViewGroup firstLocatorButtonsLayout = null;
    ViewGroup secondLocatorButtonsLayout = null;
    CrossButton timeLoopButton = null;
    TranslateAnimation switchingAnimation = null;
    /**
     * The two panels slid in turn by onClick; onAnimationEnd removes currentView and then swaps
     * the two references.
     */
    ViewGroup currentView, oldView;
    /**
     * scaleLoopDrawable and widthLoopDrawableScaled stay 0 until the time loop button reports its
     * size, so adjustLoopPicto places the picto with a zero scale before that.
     */
    float marginLoopDrawable;
    float scaleLoopDrawable;
    float widthLoopDrawableScaled;
    private ViewGroup slipLoopLayout;
    /**
     * Toggled by the kill button; while true, locator pad releases send REMOVE and presses send
     * nothing.
     */
    boolean isInRemoveLocatorMode = false;
    /**
     * Written from loopListener on the callback thread and read by touch handlers on the UI thread
     * to decide whether TRIG_LOOP is sent.
     */
    boolean isLoopActive = false;
    /**
     * While true, loopListener stops overwriting currentLoopId, so the slip pads' temporary
     * lengths are not remembered as the autoloop length.
     */
    boolean isInSlipLoopMode = false;

    /**
     * Last length reported by the native loop callback; its ordinal is what the time, less and
     * more buttons send or step from.
     */
    CrossInstanceAbstraction.AutoLoopLengthId currentLoopId = CrossInstanceAbstraction.AutoLoopLengthId.beat4;
    /**
     * Sent as the LOOP value: by the time button when a loop is active, on entering slip mode or
     * releasing the slip area with a loop active, and by a slip pad press when no loop is active.
     */
    static final int TRIG_LOOP = -1;
    static final boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;


    public LocatorLoopView(Context context) {
        this(context, null);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps a loop length to the label drawn on the time loop button. The surrounding spaces are
     * part of the text width measured in adjustLoopPicto.
     */
    public String getStringDescFromAutoloopId(AutoLoopLengthId autoLoopId) {
        String s;
        switch (autoLoopId) {
            case thirtySecondthBeat:
                s = " 1/32 ";
                break;
            case sixteenthBeat:
                s = " 1/16 ";
                break;
            case eighthBeat:
                s = " 1/8 ";
                break;
            case quarterBeat:
                s = " 1/4 ";
                break;
            case halfBeat:
                s = " 1/2 ";
                break;
            case singleBeat:
                s = " 1 ";
                break;
            case beat2:
                s = " 2 ";
                break;
            case beat4:
                s = " 4 ";
                break;
            case beat8:
                s = " 8 ";
                break;
            case beat16:
                s = " 16 ";
                break;
            case beat32:
                s = " 32 ";
                break;
            // An id outside the listed cases gets an empty label.
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Must be called once the children exist, since both init methods look them up with
     * findViewById and attach listeners that capture playerIdx.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;

        // call code once view is constructed and player idx is configured
        initLocatorView();
        initLoopView();

        // Player 1 mirrors the panel. Align-parent-left becomes align-parent-right (and the
        // reverse) by clearing one rule with 0 and adding the other, and left and right margins
        // are swapped.
        if (1 == playerIdx) {
            if (CrossDJActivity.isLayoutTablet) {
                // on tablets:
                final View loopLayout = findViewById(R.id.autoloopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.locatorKillBtn);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipLoopBtn);
                final View slipButton = findViewById(R.id.slipLoopBtn);
                lp = (RelativeLayout.LayoutParams) slipButton.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;
                final View killButton = findViewById(R.id.locatorKillBtn);
                lp = (RelativeLayout.LayoutParams) killButton.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = 0;
                final View groupLocators = findViewById(R.id.locator_group_s);
                lp = (RelativeLayout.LayoutParams) groupLocators.getLayoutParams();
                oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;

                lp = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipLoopBtn);
                oldLeftMargin = lp.leftMargin;
                lp.leftMargin = lp.rightMargin;
                lp.rightMargin = oldLeftMargin;

            } else {// on smartphones:
                final View loopLayout = findViewById(R.id.autoloopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.autoloop_base_marge);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.slipbut_base_marge);
                loopLayout.setLayoutParams(lp);
                View slipLoopBtnView = findViewById(R.id.slipLoopBtn);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) slipLoopBtnView.getLayoutParams();
                lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                View killLocatorBtnView = findViewById(R.id.locatorKillBtn);
                RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) killLocatorBtnView.getLayoutParams();
                lp3.addRule(RelativeLayout.RIGHT_OF);
                lp3.addRule(RelativeLayout.LEFT_OF, R.id.slipLoopBtn);
                RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp4.addRule(RelativeLayout.ALIGN_LEFT, 0);
                lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int oldLeftMargin = lp4.leftMargin;
                lp4.leftMargin = lp4.rightMargin;
                lp4.rightMargin = oldLeftMargin;
                lp4.addRule(RelativeLayout.ALIGN_RIGHT, R.id.slipLoopBtn);
                View switchAvoider_1_spacer = findViewById(R.id.switchAvoider_1_spacer);
                // This spacer is optional in the layout, so a missing view is skipped.
                if (switchAvoider_1_spacer != null) {
                    RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) switchAvoider_1_spacer.getLayoutParams();
                    lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            }
        } else { //this is channel A
            // Only player 0 listens to the tutorial, which drives its buttons through
            // needToCallSpecificLayout.
            if (CrossDJActivity.tutoView != null) {
                CrossDJActivity.tutoView.setTutoForLocLoopListener(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters with the target computed from the current playerIdx, so playerIdx should not
        // change between attach and detach.
        unRegisterNativeListeners();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the view attaches before setPlayerIdx runs, playerIdx is still 0 and the listeners go
        // to PLAYER_A.
        registerNativeListeners();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On tablets the layout params are edited before super.onMeasure so this same pass already
        // measures with them.
        if (CrossDJActivity.isLayoutTablet) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.mapping_layout_tablet_min_width);
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.min_height_for_bpm_group);
            int groupLocatorHeight = getResources().getDimensionPixelSize(R.dimen.locator_group_height_large);
            final View groupLocators = findViewById(R.id.locator_group_s);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) groupLocators.getLayoutParams();
            // When there is more room than the tablet width limit, the locator group is centered
            // at that width and the time loop button gets a fixed width with weight 0, so the
            // extra space is not spread across it.
            if (width > maxWidth) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.width = maxWidth;
                View loop = findViewById(R.id.timeLoopButton);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) loop.getLayoutParams();
                llp.weight = 0;
                llp.width = getResources().getDimensionPixelSize(R.dimen.batonboost_layout_tablet_width);
            }
            // A tall panel gives the locator group its large fixed height and clears its ABOVE
            // rule so that height is not constrained by a sibling.
            if (height > maxHeight) {
                lp.height = groupLocatorHeight;
                lp.addRule(RelativeLayout.ABOVE, 0);
            }
        }
        // Params edited above are read here rather than waiting for another layout pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Wires the kill button and both locator pad rows, each row's children being LocatorButton
     * instances.
     */
    public void initLocatorView() {
        CrossButton locatorKillButton;
        locatorKillButton = (CrossButton) findViewById(R.id.locatorKillBtn);
        locatorKillButton.setPlayerIdx(playerIdx);
        locatorKillButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The kill button's selection mirrors remove mode. Every pad is told the same
                // state so it can draw its remove look.
                isInRemoveLocatorMode = !isInRemoveLocatorMode;
                v.setSelected(isInRemoveLocatorMode);
                // Iterates by the first row's child count and indexes the second row with the same
                // i, so the second row needs at least as many pads.
                for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); i++) {
                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });


        firstLocatorButtonsLayout = (ViewGroup) findViewById(R.id.locatorsPadLayout);
        initLocatorPads(firstLocatorButtonsLayout);
        // Only player 0's first pad reports its screen rectangle to the tutorial, refreshed each
        // time its size changes.
        if (playerIdx == 0) {
            final CrossButton locator1 = (CrossButton) firstLocatorButtonsLayout.getChildAt(0);
            locator1.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
                    //if it's first pad, set the new tuto rect
                    int point[] = new int[2];
                    // Screen coordinates plus the new width and height give the pad's rectangle.
                    // For example, origin (40, 300) with w 80 and h 60 yields (40, 300, 120, 360).
                    locator1.getLocationOnScreen(point);
                    Rect locatorBtnZone = new Rect(point[0], point[1], point[0] + w, point[1] + h);
                    CrossDJActivity.tutoView.setLocatorBtnZone(locatorBtnZone);
                }

            });
        }
        secondLocatorButtonsLayout = (ViewGroup) findViewById(R.id.locatorsPadLayout2);
        initLocatorPads(secondLocatorButtonsLayout);
    }

    /**
     * Binds the native "loop" and "locator_state" events to loopListener and stateListener by
     * name. "([FI)V" is the JNI signature of a void method taking a float array and an int.
     */
    protected void registerNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = (playerIdx == 0) ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;
        CrossDJApplication.cross.registerListener(target, "loop", "LocatorLoopView", "loopListener", "([FI)V", this);
        CrossDJApplication.cross.registerListener(target, "locator_state", "LocatorLoopView", "stateListener", "([FI)V", this);
    }

    protected void unRegisterNativeListeners() {
        CrossInstanceAbstraction.CBTarget target = (playerIdx == 0) ? CBTarget.PLAYER_A : CBTarget.PLAYER_B;
        CrossDJApplication.cross.unRegisterListener(target, this);
    }

    /**
     * Each pad forwards its locator number and touch phase to the engine. A press is ignored in
     * remove mode, so only the release acts, as REMOVE.
     */
    private void initLocatorPads(ViewGroup locatorPadLayout) {
        for (int i = 0; i < locatorPadLayout.getChildCount(); i++) {
            final LocatorButton button = (LocatorButton) locatorPadLayout.getChildAt(i);
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                public boolean onTouch(final View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!isInRemoveLocatorMode) {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(),
                                        CrossInstanceAbstraction.LocatorAction.TOUCHED_DOWN);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (isInRemoveLocatorMode) {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(), LocatorAction.REMOVE);
                            } else {
                                CrossDJApplication.cross.locatorAction(playerIdx, button.getLocatorNum(),
                                        CrossInstanceAbstraction.LocatorAction.TOUCHED_UP);
                            }
                            break;
                    }
                    // Returning false leaves the event to the button's own touch handling, so its
                    // pressed state still updates.
                    return false;
                }
            });
        }
    }


    /**
     * Wires the slip button, slip pads, time loop button and the less and more arrows. Length
     * changes are sent to the engine and only come back into currentLoopId through loopListener.
     */
    public void initLoopView() {
        final View loopLayout;
        loopLayout = findViewById(R.id.autoloopLayout);
        slipLoopLayout = (ViewGroup) findViewById(R.id.slipLoopLayout);
        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.locatorKillBtn);

        final float dp = getResources().getDisplayMetrics().density;

        marginLoopDrawable = getResources().getDimension(R.dimen.margin_loop_drawable);


        final CrossButton slipButton = (CrossButton) findViewById(R.id.slipLoopBtn);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The autoloop block being visible means we are currently in normal mode, so this
                // click enters slip mode, and the reverse.
                final boolean shouldBeInSlipMode = loopLayout.getVisibility() == View.VISIBLE;
                if (shouldBeInSlipMode) {
                    loopLayout.setVisibility(View.GONE);
                    firstLocatorButtonsLayout.setVisibility(View.GONE);
                    secondLocatorButtonsLayout.setVisibility(View.GONE);
                    locatorKillButton.setVisibility(View.GONE);
                    slipLoopLayout.setVisibility(View.VISIBLE);
                    slipLoopLayout.invalidate();
                    // Leaving the autoloop for slip mode stops a running loop by triggering it,
                    // and deselects the time button to match.
                    if (isLoopActive) {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                    }
                    timeLoopButton.setSelected(false);
                } else {
                    loopLayout.setVisibility(View.VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    locatorKillButton.setVisibility(View.VISIBLE);
                    slipLoopLayout.setVisibility(View.GONE);
                    // Back in normal mode the remembered autoloop length is resent, replacing
                    // whatever length the slip pads last set.
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, PlayerParameter.LOOP_LENGTH, currentLoopId.ordinal());
                }
                v.setSelected(shouldBeInSlipMode);
                // LOOP_MODE is 1 in slip mode and 0 otherwise; the flag is updated only after all
                // parameters above have been sent.
                int loopModeOn = 1;
                CrossDJApplication.cross.setPlayerParameter(playerIdx, PlayerParameter.LOOP_MODE, !shouldBeInSlipMode ?
                        0 : loopModeOn);
                isInSlipLoopMode = shouldBeInSlipMode;
            }
        });

        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                // Rebuilt for each new size because the radial gradient and rounded rectangle
                // depend on w and h. For example w 120, h 80 gives a gradient centered at (60, 40)
                // with radius 60, and corners of 5 dp.
                final Drawable inactiveSlipButton = slipButton.getBackground();
                StateListDrawable backgroundDrawable = new StateListDrawable();
                final float centerX = w / 2;
                final float centerY = h / 2;
                final float radius = w / 2;
                final int padBrightGradientColor = CrossUtils.getPadBrightGradientColor(playerIdx);
                final int padDarkGradientColor = CrossUtils.getPadDarkGradientColor(playerIdx);

                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius,
                        padBrightGradientColor, padDarkGradientColor, Shader.TileMode.CLAMP);

                Path path = new Path();
                final float rx = 5 * dp;
                final float ry = 5 * dp;
                path.addRoundRect(new RectF(0, 0, w, h), rx, ry, Path.Direction.CCW);

                Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
                painter.setShader(gradientOn);
                final CrossButton.DefaultButtonDrawable slipOn = slipButton.new DefaultButtonDrawable(path, null, painter, null);

                backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, slipOn);
                backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, slipOn);
                // The empty state set matches anything, so it is added last; selected or pressed
                // pick the gradient first, otherwise the button keeps its earlier background.
                backgroundDrawable.addState(new int[]{}, inactiveSlipButton);

                slipButton.setBackground(backgroundDrawable);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int old, int oldh) {


            }
        });

        // Lifting a finger on the slip area ends an active loop and clears the selected look of
        // every slip pad.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isLoopActive) {
                            CrossDJApplication.cross.setPlayerParameter(playerIdx, PlayerParameter.LOOP, TRIG_LOOP);
                        }
                        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
                            slipLoopLayout.getChildAt(i).setSelected(false);
                        }
                        break;
                }
                return false;
            }
        });

        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
            final CrossButton button= (CrossButton)slipLoopLayout.getChildAt(i);
            // Maps pad position to a length offset from sixteenthBeat. The first three pads keep
            // their index and later pads count down from 8. With six pads the offsets are 0, 1, 2,
            // 5, 4, 3.
            final int loopIndex = i < 3 ? i : 8-i;
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A slip pad press starts a loop first if none is running, then sets
                            // its length; release only drops the highlight.
                            if (!isLoopActive) {
                                CrossDJApplication.cross.setPlayerParameter(playerIdx,
                                        PlayerParameter.LOOP, TRIG_LOOP);
                            }
                            CrossDJApplication.cross.setPlayerParameter(playerIdx,
                                    PlayerParameter.LOOP_LENGTH, AutoLoopLengthId.sixteenthBeat.ordinal() + loopIndex);
                            v.setSelected(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.setSelected(false);
                            break;
                    }
                    // Consumes every event so the pad's own touch handling does not also run.
                    return true;
                }
            });
        }

        // The label starts from currentLoopId's default and is refreshed by loopListener.
        timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);

        timeLoopButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press toggles: an active loop gets TRIG_LOOP, otherwise the loop is started
                // with the current length's ordinal.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isLoopActive) {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx,
                                CrossInstanceAbstraction.PlayerParameter.LOOP, TRIG_LOOP);
                    } else {
                        CrossDJApplication.cross.setPlayerParameter(playerIdx,
                                CrossInstanceAbstraction.PlayerParameter.LOOP, currentLoopId.ordinal());
                    }
                }
                // False lets the button keep handling the touch for its pressed look.
                return false;
            }
        });

        timeLoopButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                Drawable source = timeLoopButton.getDrawable();
                if (playerIdx == 0) {
                    int point[] = new int[2];
                    timeLoopButton.getLocationOnScreen(point);
                    Rect timeLoopZone = new Rect(point[0], point[1], point[0] + w, point[1] + h);
                    CrossDJActivity.tutoView.setTimeLoopZone(timeLoopZone);
                }

                // Player 0's tutorial rectangle is sent before this check, so it is updated even
                // without a picto drawable.
                if (source == null)
                    return;

                // The picto is scaled to 40% of the button height. For example h 100 and an
                // intrinsic 50 x 40 drawable give scale 0.8 and a scaled width of 32.
                scaleLoopDrawable = (float) (0.4 * h / (float) source.getIntrinsicHeight());
                widthLoopDrawableScaled = scaleLoopDrawable * source.getIntrinsicWidth();
                adjustLoopPicto(w, h, timeLoopButton.getTextToDisplay());
            }
        });

        CrossButton timeLessButton = (CrossButton) findViewById(R.id.loopLessButton);
        timeLessButton.setPlayerIdx(playerIdx);
        timeLessButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Steps one length shorter, stopping at ordinal 0. currentLoopId is not changed
                // here; the engine's loop callback reports the new length.
                final int newCurrentIndex = currentLoopId.ordinal() - 1;
                if (newCurrentIndex >= 0) {
                    CrossDJApplication.cross.setPlayerParameter(playerIdx, PlayerParameter.LOOP_LENGTH, newCurrentIndex);
                }
            }

        });


        timeLessButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {


                float dp = getResources().getDisplayMetrics().density;

                float borderWidth = getResources().getDimension(R.dimen.border_width_button_pad);
                // The arrow rectangle is inset by half the border width so the stroke stays inside
                // the button. For example a 4 px border on a 100 px wide button gives x from 2 to
                // 98.
                float paddingBorder = borderWidth / 2;
                Rect arrowRect = new Rect((int) paddingBorder, (int) paddingBorder, (int) (w - paddingBorder),
                        (int) (h - paddingBorder));

                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, CrossUtils.getPadColorOff(10), 0xFF4A4D54,
                        ArrowDrawable.Orientation.left, borderWidth, 8 * dp);

                // The pressed gradient sits at two thirds of the width with a radius of one third;
                // the more arrow mirrors this at one third.
                int centerX = w * 2 / 3;
                int centerY = h / 2;
                int radius = w / 3;

                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius,
                        CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);


                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, Color.BLACK, 0, ArrowDrawable.Orientation.left,
                        0, 8 * dp);
                arrowOn.setPaintShader(gradientOn);

                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeLessButton.setBackground(arrows);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {


            }
        });


        final CrossButton timeMoreButton = (CrossButton) findViewById(R.id.loopMoreButton);
        timeMoreButton.setPlayerIdx(playerIdx);
        timeMoreButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Steps one length longer, refusing to go past the last enum value; as with the
                // less button, currentLoopId follows only from loopListener.
                final int newCurrentIndex = currentLoopId.ordinal() + 1;
                if (newCurrentIndex < AutoLoopLengthId.values().length) {
                    CrossDJApplication.cross.setPlayerParameter(playerIdx,
                            CrossInstanceAbstraction.PlayerParameter.LOOP_LENGTH, newCurrentIndex);
                }
            }

        });

        timeMoreButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {

            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {


                float dp = getResources().getDisplayMetrics().density;

                float borderWidth = getResources().getDimension(R.dimen.border_width_button_pad);
                float paddingBorder = borderWidth / 2;
                Rect arrowRect = new Rect((int) paddingBorder, (int) paddingBorder, (int) (w - paddingBorder),
                        (int) (h - paddingBorder));

                ArrowDrawable arrowOff = new ArrowDrawable(arrowRect, CrossUtils.getPadColorOff(10), 0xFF4A4D54,
                        ArrowDrawable.Orientation.right, borderWidth, 8 * dp);

                int centerX = w / 3;
                int centerY = h / 2;
                int radius = w / 3;

                RadialGradient gradientOn = new RadialGradient(centerX, centerY, radius,
                        CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);


                ArrowDrawable arrowOn = new ArrowDrawable(arrowRect, Color.BLACK, 0, ArrowDrawable.Orientation.right,
                        0, 8 * dp);
                arrowOn.setPaintShader(gradientOn);

                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                timeMoreButton.setBackground(arrows);

            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });


        //if playerIdx == 0 (is instance A)
        if (playerIdx == 0) {

            //Declare less and more time loop button rect to tuto
            timeLessButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Window coordinates plus the layout's size give the zone the tutorial
                    // highlights; the same pattern is repeated for each button below.
                    int points[] = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeLessLoopZonePath(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top), 0f);
                }
            });
            timeMoreButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int points[] = new int[2];
                    v.getLocationInWindow(points);
                    CrossDJActivity.tutoView.setTimeMoreLoopZonePath(points[0], points[1], points[0] + (right - left), points[1] + (bottom - top), 0f);
                }
            });

            //set slip loop btns rect tuto
            slipLoopLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int point[] = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSlipLoopZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);
                }
            });

            //set loc kill btns rect tuto
            locatorKillButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int point[] = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setKillLocatorBtnZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);

                }
            });

            //set slip btn rect tuto
            slipButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int point[] = new int[2];
                    v.getLocationInWindow(point);
                    CrossDJActivity.tutoView.setSlipBtnZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);

                }
            });
        }
    }

    /**
     * Slides oldView over the panel: player 0 from off the left edge to x 0, the other player from
     * the right edge to the right-aligned position.
     */
    @Override
    public synchronized void onClick(View v) {
        int mTranslateStartX, mTranslateEndX;
        boolean movingLeft = playerIdx == 0;

        //test if currentview move to left or right
        mTranslateStartX = movingLeft ? -currentView.getWidth() : getRight();
        mTranslateEndX = movingLeft ? 0 : getWidth() - currentView.getWidth();

        // The translate animation and its end listener are built once and reused for later
        // switches.
        if (switchingAnimation == null) {

            switchingAnimation = new TranslateAnimation(mTranslateStartX, mTranslateEndX, 0, 0);
            switchingAnimation.setDuration(300);
            switchingAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // When the slide ends, the panel that was showing is removed and the two
                // references are swapped, so the next click animates the other panel.
                public void onAnimationEnd(Animation animation) {
					/* Remove not visible Layout. */
                    removeView(currentView);

                    //Inverse current view and old view
                    ViewGroup viewToBeDisplayed = oldView;
                    oldView = currentView;
                    currentView = viewToBeDisplayed;
                }
            });

        } else if (switchingAnimation.hasStarted() && !switchingAnimation.hasEnded()) {
            // A click during a running slide is ignored, so the animation is not restarted
            // halfway.
            return;
        }

        // oldView was removed at the end of the previous slide, so it must be added back before it
        // can be animated.
        if (oldView.getParent() == null) {   //if oldView is not already attached to parent, attach it
            addView(oldView);
        }
        // Brought to the front so it slides over the panel still attached.
        bringChildToFront(oldView);  //bring oldView view to front before animating it
        oldView.startAnimation(switchingAnimation);


    }


    /**
     * Native locator state callback. params[0] is the locator number and params[1] decides lit (>=
     * 0) or unlit; tabSize must cover both.
     */
    public void stateListener(final float params[], int tabSize) {
        // Until initLocatorView has run there are no rows to update, so the callback is dropped.
        if (firstLocatorButtonsLayout != null && tabSize >= 2) {
            int locatorNum = (int) params[0];
            LocatorButton maxLocatorBtn, minLocatorBtn;
            int maxLocatordId, minLocatordId;
            maxLocatorBtn = (LocatorButton) firstLocatorButtonsLayout.getChildAt(firstLocatorButtonsLayout.getChildCount() - 1);
            maxLocatordId = maxLocatorBtn.getLocatorNum();
            minLocatorBtn = (LocatorButton) firstLocatorButtonsLayout.getChildAt(0);
            minLocatordId = minLocatorBtn.getLocatorNum();
            LocatorButton buttonToChange;
            // Numbers within the first row's first-to-last range index that row by offset; others
            // are offset from the second row's first pad. For example rows of 0–3 and 4–7 send
            // number 5 to child 1 of the second row.
            if (locatorNum >= minLocatordId && locatorNum <= maxLocatordId) {
                buttonToChange = (LocatorButton) firstLocatorButtonsLayout.getChildAt(locatorNum - minLocatordId);
            } else {
                minLocatorBtn = (LocatorButton) secondLocatorButtonsLayout.getChildAt(0);
                minLocatordId = minLocatorBtn.getLocatorNum();
                buttonToChange = (LocatorButton) secondLocatorButtonsLayout.getChildAt(locatorNum - minLocatordId);
            }
            // getChildAt returns null for an index outside the row, so an unknown number changes
            // nothing; the state change is posted to the UI thread.
            if (buttonToChange != null && getContext() instanceof Activity) {
                final LocatorButton finalLocator = buttonToChange;
                final boolean buttonState = params[1] >= 0.f;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        finalLocator.setState(buttonState);
                    }
                });

            }
        }
    }

    /**
     * Native loop callback. loopParams[2] is the length's enum ordinal and loopParams[3] > 0 means
     * a loop is running; fewer than four values, or a call before initLoopView, are ignored.
     */
    public void loopListener(float loopParams[], int tabSize) {
        if (tabSize >= 4 && null != timeLoopButton) {
            isLoopActive = loopParams[3] > 0.f;
            // In slip mode only the active flag is recorded; the length and label stay on the
            // autoloop value.
            if (!isInSlipLoopMode) {
                // The ordinal must be within AutoLoopLengthId.values(), or the array lookup
                // throws.
                currentLoopId = AutoLoopLengthId.values()[(int) loopParams[2]];
                final String loopValue = getStringDescFromAutoloopId(currentLoopId);
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        timeLoopButton.setSelected(isLoopActive);
                        adjustLoopPicto(timeLoopButton.getWidth(), timeLoopButton.getHeight(), loopValue);
                        timeLoopButton.setTextToDisplay(loopValue);
                    }
                });
            }
        }
    }


    /**
     * Positions the loop picto to the left of the centered label, at 30% of the height from the
     * top.
     */
    private void adjustLoopPicto(int w, int h, String loopValue) {
        final float marginLoopText = 0.3f * h;

        final float textWidth = timeLoopButton.getTextPainter().measureText(loopValue);
        Matrix rightSymbolMatrix = new Matrix();
        rightSymbolMatrix.setScale(scaleLoopDrawable, scaleLoopDrawable);
        // x is half the width minus the scaled picto width, half the text width and the margin.
        // For example w 200, picto 32, text 40 and margin 8 give 100 - 32 - 20 - 8 = 40; w / 2 is
        // integer division.
        rightSymbolMatrix.postTranslate(w / 2 - widthLoopDrawableScaled - textWidth / 2 - marginLoopDrawable, marginLoopText);
        timeLoopButton.setImageMatrix(rightSymbolMatrix);
    }

    /**
     * Tutorial hook that forces the requested look. The slip and kill buttons are clicked only
     * when their state differs, so their full click handlers run; the loop button and first pad
     * only change selection.
     */
    @Override
    public void needToCallSpecificLayout(boolean slipBtnShouldBeOn, boolean deleteLocBtnShouldBeOn, boolean loopBtnShouldBeOn, boolean locatorShouldBeSelected) {
        final View slipBtn = findViewById(R.id.slipLoopBtn);
        final View killLocBtn = findViewById(R.id.locatorKillBtn);
        if (slipBtn.isSelected() != slipBtnShouldBeOn) {
            slipBtn.performClick();
        }
        if (killLocBtn.isSelected() != deleteLocBtnShouldBeOn) {
            killLocBtn.performClick();
        }
        // Only the selected look is set here; no loop parameter is sent to the engine.
        timeLoopButton.setSelected(loopBtnShouldBeOn);
        firstLocatorButtonsLayout.getChildAt(0).setSelected(locatorShouldBeSelected);
    }
}
