package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * A fader of progress 0..1000, horizontal or vertical (maximum at the top) by its shape. A drag
 * tells the listener the new progress before applying it; the engine moves it back through
 * progressListener. The thumb is drawn as a ring and cap, or by a drawable set with setThumb.
 */
public class CrossSlider extends View {

    public interface OnCrossSliderChangeListener {
        void onSliderProgressWillChange(CrossSlider slider, int progress);
    }

    public interface OnCrossSliderSizeChangedListener {
        void sliderSizeChanged(CrossSlider slider, int w, int h);
    }

    private static final int MAX_PROGRESS = 1000;

    private int mProgress = MAX_PROGRESS / 2;
    private OnCrossSliderChangeListener mChangeListener;
    private OnCrossSliderSizeChangedListener mSizeListener;
    private Drawable mThumb;
    private int mRingColor = 0xff808080;
    private int mCapColor = 0xffe5e5e5;
    private int mTrackColor = 0xff808080;
    private boolean mThumbHidden = false;
    private float mDragOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrossSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCrossSliderChangeListener(OnCrossSliderChangeListener listener) {
        mChangeListener = listener;
    }

    public void setOnCrossSliderSizeChangedListener(OnCrossSliderSizeChangedListener listener) {
        mSizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeListener != null) {
            mSizeListener.sliderSizeChanged(this, w, h);
        }
    }

    private boolean isVertical() {
        return getHeight() > getWidth();
    }

    /** Half the thumb's length along the track; the thumb centre never comes closer to an end. */
    public int getThumbOffset() {
        return (int) (Math.min(getWidth(), getHeight()) * 0.4f);
    }

    private float trackStart() {
        return (isVertical() ? getPaddingTop() : getPaddingLeft()) + getThumbOffset();
    }

    private float trackEnd() {
        return isVertical() ? getHeight() - getPaddingBottom() - getThumbOffset() : getWidth() - getPaddingRight() - getThumbOffset();
    }

    private float thumbCenter() {
        float ratio = (float) mProgress / MAX_PROGRESS;
        return isVertical() ? trackEnd() - ratio * (trackEnd() - trackStart()) : trackStart() + ratio * (trackEnd() - trackStart());
    }

    /** The thumb's bounds in view coordinates; empty while it is hidden. */
    public Rect getThumbRect() {
        if (mThumbHidden) {
            return new Rect();
        }
        int center = (int) thumbCenter();
        int offset = getThumbOffset();
        return isVertical() ? new Rect(0, center - offset, getWidth(), center + offset) : new Rect(center - offset, 0, center + offset, getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = isVertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // A drag that starts on the thumb keeps the thumb where the finger holds it.
                mDragOffset = getThumbRect().contains((int) event.getX(), (int) event.getY()) ? position - thumbCenter() : 0;
                // falls through: the press moves the thumb too
            case MotionEvent.ACTION_MOVE:
                float ratio = (position - mDragOffset - trackStart()) / (trackEnd() - trackStart());
                ratio = Math.max(0, Math.min(1, isVertical() ? 1 - ratio : ratio));
                changeProgress(Math.round(ratio * MAX_PROGRESS));
                break;
        }
        return true;
    }

    private void changeProgress(int progress) {
        if (progress != mProgress) {
            if (mChangeListener != null) {
                mChangeListener.onSliderProgressWillChange(this, progress);
            }
            mProgress = progress;
            invalidate();
        }
    }

    public void goToMaxProgress() {
        changeProgress(MAX_PROGRESS);
    }

    public void goToMinProgress() {
        changeProgress(0);
    }

    public void goToMidProgress() {
        changeProgress(MAX_PROGRESS / 2);
    }

    /** Moves the thumb without telling the listener. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public int getMinProgress() {
        return 0;
    }

    public int getMidProgress() {
        return MAX_PROGRESS / 2;
    }

    /**
     * Called from the engine by name with "(D)V": the parameter's value in 0..1.
     */
    public void progressListener(double value) {
        setProgress((int) Math.round(value * MAX_PROGRESS));
    }

    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        invalidate();
    }

    public void setDefaultThumbColors(int ringColor, int capColor) {
        mRingColor = ringColor;
        mCapColor = capColor;
        invalidate();
    }

    public void hideThumb(boolean hide) {
        mThumbHidden = hide;
        invalidate();
    }

    public void setPlayerIdx(int playerIdx) {
        mTrackColor = CrossUtils.getPlayerColor(playerIdx);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float breadth = isVertical() ? getWidth() : getHeight();
        mPaint.setColor(mTrackColor);
        mPaint.setStrokeWidth(Math.max(2, breadth / 10));
        if (isVertical()) {
            canvas.drawLine(breadth / 2, trackStart(), breadth / 2, trackEnd(), mPaint);
        } else {
            canvas.drawLine(trackStart(), breadth / 2, trackEnd(), breadth / 2, mPaint);
        }
        if (mThumbHidden) {
            return;
        }
        Rect thumb = getThumbRect();
        if (mThumb != null) {
            mThumb.setBounds(thumb);
            mThumb.draw(canvas);
        } else {
            float radius = Math.min(thumb.width(), thumb.height()) / 2f;
            mPaint.setColor(mRingColor);
            canvas.drawCircle(thumb.exactCenterX(), thumb.exactCenterY(), radius, mPaint);
            mPaint.setColor(mCapColor);
            canvas.drawCircle(thumb.exactCenterX(), thumb.exactCenterY(), radius * 0.6f, mPaint);
        }
    }

    /**
     * Touch listener of the mixer sliders. A volume fader moves only when the touch starts on its
     * thumb (widened by the touch slop), so a stray tap never jumps the volume, and not at all
     * while its thumb is hidden; an EQ slider jumps to the touch.
     */
    public static class OnBlockingSliderTouchListener implements View.OnTouchListener {
        private final CrossSlider mSlider;
        private final boolean mIsVolume;
        private final int mSlop;
        private boolean mBlocked = false;

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider) {
            this(context, slider, false);
        }

        public OnBlockingSliderTouchListener(Context context, CrossSlider slider, boolean isVolume) {
            mSlider = slider;
            mIsVolume = isVolume;
            mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Rect thumb = mSlider.getThumbRect();
                boolean thumbShown = !thumb.isEmpty();
                thumb.inset(-mSlop, -mSlop);
                mBlocked = mIsVolume && !(thumbShown && thumb.contains((int) event.getX(), (int) event.getY()));
            }
            return mBlocked;
        }
    }
}
