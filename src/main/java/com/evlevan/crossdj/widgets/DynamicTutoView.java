package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.remixlive.crossdjvirtual.R;

/**
 * The tutorial overlay of the main screen. Made visible, it runs its steps in order. Each step
 * first asks its listeners for the page and state it needs, then dims the screen but for the
 * zone of its control and shows one line about it. A tap goes to the next step; the last step,
 * like finishTutorial(), hides it and puts the player page back.
 * Zones come from the controls' layout listeners in window coordinates, except the crossfader,
 * the first locator and the time loop button, which report screen coordinates.
 */
public class DynamicTutoView extends View {

    public interface TutoListener {
        void needToCallLocatorView();

        void needToCallMixerView();

        void needToCallFxView();

        void needToCallPlayerView();

        void needToCallMoreView(boolean pressed);

        void needToCallSetMasterDownBeatView(boolean sync);

        void needToCallPrecueingView(boolean precueing);
    }

    public interface TutoForFxListener {
        void needToCallSpecificLayout(boolean selectFx, boolean holdFx);
    }

    public interface TutoForLocLoopListener {
        void needToCallSpecificLayout(boolean slipBtnOn, boolean deleteLocBtnOn, boolean loopBtnOn, boolean locatorSelected);
    }

    // Steps in the order they run. Each indexes its zone and its line of R.array.tuto_steps.
    private static final int CROSSFADER = 0, MIX_SWITCH = 1, VOLUME = 2, HI_EQ = 3, MID_EQ = 4, LOW_EQ = 5,
            MONITOR = 6, LOC_SWITCH = 7, LOCATOR = 8, KILL_LOCATOR = 9, TIME_LOOP = 10, LESS_LOOP = 11,
            MORE_LOOP = 12, SLIP_BTN = 13, SLIP_LOOP = 14, FX_SWITCH = 15, FX_PAD = 16, SELECT_FX = 17,
            FX_HOLD = 18, MASTER_DOWNBEAT = 19, SETTINGS = 20;

    private static final int PLAYER_PAGE = 0, MIXER_PAGE = 1, LOCATOR_PAGE = 2, FX_PAGE = 3;
    private static final int[] PAGES = {PLAYER_PAGE, PLAYER_PAGE, MIXER_PAGE, MIXER_PAGE, MIXER_PAGE, MIXER_PAGE,
            MIXER_PAGE, PLAYER_PAGE, LOCATOR_PAGE, LOCATOR_PAGE, LOCATOR_PAGE, LOCATOR_PAGE,
            LOCATOR_PAGE, LOCATOR_PAGE, LOCATOR_PAGE, PLAYER_PAGE, FX_PAGE, FX_PAGE,
            FX_PAGE, PLAYER_PAGE, PLAYER_PAGE};

    // The state a step needs, as flags.
    private static final int MORE_ON = 1, DOWNBEAT_ON = 2, PRECUEING_ON = 4, SELECT_FX_ON = 8, HOLD_FX_ON = 16,
            SLIP_ON = 32, DELETE_LOC_ON = 64, LOOP_ON = 128, LOCATOR_ON = 256;
    private static final int[] STATES = {0, 0, 0, 0, 0, 0,
            PRECUEING_ON, 0, LOCATOR_ON, DELETE_LOC_ON, LOOP_ON, LOOP_ON,
            LOOP_ON, 0, SLIP_ON, 0, 0, SELECT_FX_ON,
            HOLD_FX_ON, DOWNBEAT_ON, MORE_ON};

    private final RectF[] mZones = new RectF[STATES.length];
    private final float[] mZoneRadius = new float[STATES.length];
    private final String[] mLines;
    private final Paint mDimPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mZone = new RectF();
    private TutoListener mTutoListener;
    private TutoForFxListener mFxListener;
    private TutoForLocLoopListener mLocLoopListener;
    private int mStep;
    private int mPage;

    public DynamicTutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < mZones.length; i++) {
            mZones[i] = new RectF();
        }
        mLines = getResources().getStringArray(R.array.tuto_steps);
        mDimPaint.setColor(0xc0000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Hidden until the tutorial is opened.
        super.setVisibility(GONE);
    }

    public void setTutoListener(TutoListener listener) {
        mTutoListener = listener;
    }

    public void setTutoForFxListener(TutoForFxListener listener) {
        mFxListener = listener;
    }

    public void setTutoForLocLoopListener(TutoForLocLoopListener listener) {
        mLocLoopListener = listener;
    }

    /**
     * Making it visible starts the tutorial at its first step.
     */
    @Override
    public void setVisibility(int visibility) {
        boolean start = visibility == VISIBLE && getVisibility() != VISIBLE;
        super.setVisibility(visibility);
        if (start) {
            mPage = -1;
            showStep(0);
        }
    }

    /**
     * Hides the tutorial, undoes the state its steps asked for and puts the player page back.
     */
    public void finishTutorial() {
        super.setVisibility(GONE);
        askFor(PLAYER_PAGE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mStep + 1 < STATES.length) {
                showStep(mStep + 1);
            } else {
                finishTutorial();
            }
        }
        return true;
    }

    private void showStep(int step) {
        // Tablets have no Mix switch, their mixers being always shown: that step is skipped.
        if (step == MIX_SWITCH && mZones[MIX_SWITCH].isEmpty())
            step++;
        mStep = step;
        askFor(PAGES[step], STATES[step]);
        invalidate();
    }

    /**
     * Asks for the step's page and state. The FX and locator listeners are asked on each step of
     * their page, and once more, for all off, on the step that leaves it.
     */
    private void askFor(int page, int state) {
        if (page == LOCATOR_PAGE) {
            mTutoListener.needToCallLocatorView();
        } else if (page == MIXER_PAGE) {
            mTutoListener.needToCallMixerView();
        } else if (page == FX_PAGE) {
            mTutoListener.needToCallFxView();
        } else {
            mTutoListener.needToCallPlayerView();
        }
        mTutoListener.needToCallMoreView((state & MORE_ON) != 0);
        mTutoListener.needToCallSetMasterDownBeatView((state & DOWNBEAT_ON) != 0);
        mTutoListener.needToCallPrecueingView((state & PRECUEING_ON) != 0);
        if (mFxListener != null && (page == FX_PAGE || mPage == FX_PAGE))
            mFxListener.needToCallSpecificLayout((state & SELECT_FX_ON) != 0, (state & HOLD_FX_ON) != 0);
        if (mLocLoopListener != null && (page == LOCATOR_PAGE || mPage == LOCATOR_PAGE))
            mLocLoopListener.needToCallSpecificLayout((state & SLIP_ON) != 0, (state & DELETE_LOC_ON) != 0,
                    (state & LOOP_ON) != 0, (state & LOCATOR_ON) != 0);
        mPage = page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] origin = new int[2];
        if (mStep == CROSSFADER || mStep == LOCATOR || mStep == TIME_LOOP) {
            getLocationOnScreen(origin);
        } else {
            getLocationInWindow(origin);
        }
        mZone.set(mZones[mStep]);
        View live = null;
        if (mStep == MASTER_DOWNBEAT) {
            // No setter feeds this zone: it is deck A's downbeat button, shown by this step.
            View deckA = getRootView().findViewById(R.id.player1_fragment);
            live = deckA == null ? null : deckA.findViewById(R.id.master_downbeat_button);
        } else if (mStep == SETTINGS) {
            // The More panel may have slid in since the settings button's last layout.
            live = getRootView().findViewById(R.id.settingsButtonId);
        }
        if (live != null && live.isShown()) {
            int[] point = new int[2];
            live.getLocationInWindow(point);
            mZone.set(point[0], point[1], point[0] + live.getWidth(), point[1] + live.getHeight());
        }
        mZone.offset(-origin[0], -origin[1]);
        float radius = mZoneRadius[mStep];

        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (!mZone.isEmpty())
            mPath.addRoundRect(mZone, radius, radius, Path.Direction.CW);
        canvas.drawPath(mPath, mDimPaint);

        String line = mLines[mStep];
        float textSize = mTextPaint.getTextSize();
        float half = mTextPaint.measureText(line) / 2 + textSize / 2;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        if (!mZone.isEmpty()) {
            canvas.drawRoundRect(mZone, radius, radius, mBorderPaint);
            // The line goes below a zone in the upper half, above one in the lower half.
            y = mZone.centerY() < y ? mZone.bottom + 2 * textSize : mZone.top - textSize;
            x = Math.max(half, Math.min(getWidth() - half, mZone.centerX()));
        }
        // A darker band keeps the line readable over the controls.
        canvas.drawRect(x - half, y - 1.25f * textSize, x + half, y + textSize / 2, mDimPaint);
        canvas.drawText(line, x, y, mTextPaint);
    }

    private void setZone(int step, float l, float t, float r, float b) {
        mZones[step].set(l, t, r, b);
        invalidate();
    }

    public void setCrossfaderZone(RectF zone) {
        setZone(CROSSFADER, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setMixSwitchBtnZone(Rect zone) {
        setZone(MIX_SWITCH, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setVolumeZone(int l, int t, int r, int b) {
        setZone(VOLUME, l, t, r, b);
    }

    public void setHiEqZone(int l, int t, int r, int b) {
        setZone(HI_EQ, l, t, r, b);
    }

    public void setMidEqZone(int l, int t, int r, int b) {
        setZone(MID_EQ, l, t, r, b);
    }

    public void setLowEqZone(int l, int t, int r, int b) {
        setZone(LOW_EQ, l, t, r, b);
    }

    public void setMonitorBtnZone(Rect zone) {
        setZone(MONITOR, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setLocSwitchBtnZone(Rect zone) {
        setZone(LOC_SWITCH, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setLocatorBtnZone(Rect zone) {
        setZone(LOCATOR, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setKillLocatorBtnZone(int l, int t, int r, int b) {
        setZone(KILL_LOCATOR, l, t, r, b);
    }

    public void setTimeLoopZone(Rect zone) {
        setZone(TIME_LOOP, zone.left, zone.top, zone.right, zone.bottom);
    }

    /**
     * The last argument is the corner radius of the highlighted zone.
     */
    public void setTimeLessLoopZonePath(int l, int t, int r, int b, float radius) {
        mZoneRadius[LESS_LOOP] = radius;
        setZone(LESS_LOOP, l, t, r, b);
    }

    public void setTimeMoreLoopZonePath(int l, int t, int r, int b, float radius) {
        mZoneRadius[MORE_LOOP] = radius;
        setZone(MORE_LOOP, l, t, r, b);
    }

    public void setSlipBtnZone(int l, int t, int r, int b) {
        setZone(SLIP_BTN, l, t, r, b);
    }

    public void setSlipLoopZone(int l, int t, int r, int b) {
        setZone(SLIP_LOOP, l, t, r, b);
    }

    public void setFxSwitchBtnZone(Rect zone) {
        setZone(FX_SWITCH, zone.left, zone.top, zone.right, zone.bottom);
    }

    public void setFxPadZone(int l, int t, int r, int b) {
        setZone(FX_PAD, l, t, r, b);
    }

    public void setSelectFxBtnZone(int l, int t, int r, int b) {
        setZone(SELECT_FX, l, t, r, b);
    }

    public void setFxHoldBtnZone(int l, int t, int r, int b) {
        setZone(FX_HOLD, l, t, r, b);
    }

    public void setSettingsBtnZone(Rect zone) {
        setZone(SETTINGS, zone.left, zone.top, zone.right, zone.bottom);
    }
}
