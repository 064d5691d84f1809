/*
 * A panel of beat-grid editing buttons for one player. setPlayerIdx must be called once the child
 * buttons exist: it stores the player index and wires the set-downbeat button as a click and the
 * other six buttons to onTouch. A press sends one parameter change right away. For the move and
 * stretch buttons it also starts an IncreaseRatioRunnable, which repeats that change with a
 * growing step and a shrinking delay for as long as isButtonPressed stays true. Release clears the
 * flag, drops pending ticks from mainHandler and sends END_EDITING_BEAT_GRID.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.R;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Read at the moment of each click, press and tick, so every command goes to the player index
     * set most recently.
     */
    private int mPlayerIdx;

    public EditBeatGridView(Context context) {
        this(context, null);
    }

    public EditBeatGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The buttons must already be children when this runs, because each lookup result is used
     * without a null check.
     */
    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;


        View setDownBeatBtn = findViewById(R.dimen.com_facebook_button_corner_radius);
        setDownBeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossDJApplication.cross.setMasterDownBeat(mPlayerIdx);
            }
        });

        View shiftRightBeatBtn = findViewById(R.dimen.com_facebook_button_login_corner_radius);
        shiftRightBeatBtn.setOnTouchListener(this);
        View shiftLeftBeatBtn = findViewById(android.support.v7.appcompat.R.style.Base_V21_Theme_AppCompat_Light_Dialog);
        shiftLeftBeatBtn.setOnTouchListener(this);

        View narrowBeatBtn = findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabView);
        narrowBeatBtn.setOnTouchListener(this);
        View enlargeBeatBtn = findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionButton);
        enlargeBeatBtn.setOnTouchListener(this);

        View doubleBpmBtn = findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabText);
        doubleBpmBtn.setOnTouchListener(this);
        View halfBpmBtn = findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionButton_CloseMode);
        halfBpmBtn.setOnTouchListener(this);
    }

    /**
     * Allows only one held button at a time. A second ACTION_DOWN is ignored until the held
     * button's ACTION_UP or ACTION_CANCEL clears this flag.
     */
    private boolean isButtonPressed = false;

    /**
     * Created when the view is constructed, so its ticks run on that thread's looper and share
     * isButtonPressed with onTouch without locking.
     */
    Handler mainHandler = new Handler();

    @Override
    public boolean onTouch(View v, MotionEvent event) {


        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!isButtonPressed) {
                isButtonPressed = true;
                // Selection marks which view owns the press. The release branch requires
                // isSelected, so an UP on another view cannot clear the flag.
                v.setSelected(true);

                switch (v.getId()) {
                    case R.dimen.com_facebook_button_login_corner_radius: {
                        //move right
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.MOVE_BEAT_GRID, 5.0);
                        // Ratio 1.0 keeps each tick at 5.0. The delay goes 150, 120, 96, 76, 60,
                        // 48 through integer truncation, then stays at 48 because 48 is not above
                        // 50.
                        new IncreaseRatioRunnable(5.0, 1.0, 5.0, 150,false);
                        break;
                    }
                    case android.support.v7.appcompat.R.style.Base_V21_Theme_AppCompat_Light_Dialog: {
                        // move left
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.MOVE_BEAT_GRID, -5.0);
                        new IncreaseRatioRunnable(-5.0, 1.0, -5.0, 150,false);
                        break;
                    }
                    case android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabText: {
                        // double bpm
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.STRETCH_BEAT_GRID_FACTOR, 2.0);
                        // A one-shot change with no repeating runnable; releasing this button
                        // still sends END_EDITING_BEAT_GRID.
                        break;
                    }
                    case android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionButton_CloseMode: {
                        // half bpm
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.STRETCH_BEAT_GRID_FACTOR, .5);
                        break;
                    }
                    case android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabView: {
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.STRETCH_BEAT_GRID, .02);
                        // Each tick multiplies the step by 1.1 before sending it, so the ticks
                        // send .022, .0242 and so on, until after about 34 ticks the step reaches
                        // .5 and is clamped there. The delay goes 300, 240, 192, 153, 122, 97, 77,
                        // 61, 48 and then stays at 48.
                        new IncreaseRatioRunnable(.02, 1.1, .5, 300,true);
                        break;
                    }
                    case android.support.v7.appcompat.R.style.Base_Widget_AppCompat_ActionButton: {
                        CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.STRETCH_BEAT_GRID, -.02);
                        new IncreaseRatioRunnable(-.02, 1.1, -.5, 300,true);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        else if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && v.isSelected()) {
            isButtonPressed = false;
            // Passing null removes every pending task on this handler, which is the runnable's
            // next scheduled tick.
            mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
            // Sent on every release of the held button, including for the double and half buttons.
            CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, PlayerParameter.END_EDITING_BEAT_GRID, -1.0);
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture, including
        // the release.
        return true;
    }

    /**
     * Posts itself on construction and keeps rescheduling only while a button is held. Its pending
     * tick is removed on release.
     */
    private class IncreaseRatioRunnable implements Runnable {
        /**
         * The current step, signed like the starting value. It is multiplied by mRatio on each
         * tick.
         */
        private double mMsIncrement;
        private final double mRatio;
        /**
         * The step limit, carrying the same sign as the step.
         */
        private final double mMaxIncrement;
        private long mDelayMs;
        private final boolean mStretch;

        public IncreaseRatioRunnable(double msIncrement, double increaseRatio, double maxIncrement, long delayMs,boolean stretch) {
            this.mMsIncrement = msIncrement;
            this.mRatio = increaseRatio;
            this.mMaxIncrement = maxIncrement;
            this.mDelayMs = delayMs;
            this.mStretch=stretch;
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            if (isButtonPressed) {
                mMsIncrement *= mRatio;

                // The clamp compares magnitudes, so negative steps are capped exactly like
                // positive ones.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, mStretch?PlayerParameter.STRETCH_BEAT_GRID:PlayerParameter.MOVE_BEAT_GRID, mMsIncrement);
                // The delay shrinks by a fifth per tick, using integer division, until it is no
                // longer above 50 ms.
                if (mDelayMs > 50) {
                    mDelayMs = mDelayMs * 8 / 10;
                }

                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }
}
