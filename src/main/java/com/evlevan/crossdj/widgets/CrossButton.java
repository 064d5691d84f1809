/*
 * Reads its text, text size and text colour from the layout attributes and paints the text itself
 * in onDraw, over whatever ImageButton draws. When the layout gave no background, onSizeChanged
 * builds a state list of rounded-rect drawables inset by 2dp, and setPlayerIdx and setIsPad
 * rebuild it. Rebuilding stops once anything sets another background. The size listener is told
 * before and after the superclass handles a new size, so it can set paddings and image matrices
 * for the new dimensions.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * A button drawing its own text (android:text, textSize, textColor) centred between its paddings,
 * over an optional image placed by setImageMatrix. Without an android:background it draws a
 * rounded button, in its player's colour while selected or pressed; a pad glows instead.
 */
public class CrossButton extends ImageButton {

    /**
     * Told on each size change: WillChange before the view takes the new size (backgrounds,
     * paddings and image matrices are set here), HasChanged after.
     */
    public interface OnButtonSizeChangedListener {
        void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

        void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * COLOR_OFF fills the default background at rest; COLOR_ON fills it when selected or pressed
     * while no player index is set.
     */
    private static final int COLOR_OFF = 0xff4a4d54;
    private static final int COLOR_ON = 0xff2e7d32;

    private OnButtonSizeChangedListener mSizeListener;
    private final Paint mTextPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTextToDisplay;
    private final boolean mHasDefaultBackground;
    /**
     * The last state list built here, kept to tell it apart from a background set from outside.
     */
    private Drawable mDefaultBackground;
    private final int mInset;
    /**
     * -1 means no player, so the on state uses COLOR_ON.
     */
    private int mPlayerIdx = -1;
    private boolean mIsPad = false;

    public CrossButton(Context context) {
        this(context, null);
    }

    public CrossButton(Context context, AttributeSet attrs) {
        // With defStyleAttr 0 no theme button style applies, so the background test below sees
        // only what the layout itself sets.
        super(context, attrs, 0);
        // Sorted by attribute id, as obtainStyledAttributes requires.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
        // Indexes 0 to 2 follow the order of the attribute array; text size falls back to 14sp and
        // colour to white.
        mTextPainter.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        mTextPainter.setColor(a.getColor(1, Color.WHITE));
        CharSequence text = a.getText(2);
        a.recycle();
        mTextToDisplay = text == null ? "" : text.toString();
        mTextPainter.setTextAlign(Paint.Align.CENTER);
        // 2dp in pixels, e.g. 4 at density 2.0.
        mInset = (int) (2 * getResources().getDisplayMetrics().density);
        mHasDefaultBackground = getBackground() == null;
        // MATRIX keeps the image where setImageMatrix puts it instead of rescaling it to the view.
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
    }

    public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener listener) {
        mSizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The background is built before the listener runs, so one the listener sets in WillChange
        // replaces it and stops later rebuilds.
        updateDefaultBackground(w, h);
        if (mSizeListener != null) {
            mSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeListener != null) {
            mSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);
        }
    }

    /** Rebuilds the default background, unless a caller has replaced it. */
    private void updateDefaultBackground(int w, int h) {
        // A width of 0 means no layout yet; setPlayerIdx or setIsPad called before layout only
        // store their value, and onSizeChanged later builds with it.
        if (!mHasDefaultBackground || w == 0 || (getBackground() != null && getBackground() != mDefaultBackground)) {
            return;
        }
        Path path = new Path();
        float radius = 5 * getResources().getDisplayMetrics().density;
        // For w 100, h 40 and an inset of 4, the shape spans (4,4) to (96,36).
        path.addRoundRect(new RectF(mInset, mInset, w - mInset, h - mInset), radius, radius, Path.Direction.CW);
        Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
        int playerColor = mPlayerIdx < 0 ? COLOR_ON : CrossUtils.getPlayerColor(mPlayerIdx);
        off.setColor(COLOR_OFF);
        on.setColor(playerColor);
        if (mIsPad) {
            // Pads fade from the player colour at the centre to black at a radius of half the
            // larger side: 50 for 100x40.
            on.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) / 2f, playerColor, Color.BLACK, Shader.TileMode.CLAMP));
        }
        StateListDrawable states = new StateListDrawable();
        // A state list uses the first entry whose states match, so the empty fallback must stay
        // last. Both on entries share the paint on, so setAlpha or a colour filter on one changes
        // the other.
        states.addState(new int[]{android.R.attr.state_selected}, new DefaultButtonDrawable(path, null, on, null));
        states.addState(new int[]{android.R.attr.state_pressed}, new DefaultButtonDrawable(path, null, on, null));
        states.addState(new int[]{}, new DefaultButtonDrawable(path, null, off, null));
        mDefaultBackground = states;
        setBackground(states);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mTextToDisplay.isEmpty()) {
            // Centred between the paddings: width 100 with padding 10 left and 30 right gives 10 +
            // 60/2 = 40.
            float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            // This baseline centres the glyph box. Ascent is negative, so with ascent -11 and
            // descent 3 the baseline sits 4 below the middle.
            float y = getHeight() / 2f - (mTextPainter.ascent() + mTextPainter.descent()) / 2f;
            canvas.drawText(mTextToDisplay, x, y, mTextPainter);
        }
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        updateDefaultBackground(getWidth(), getHeight());
    }

    public void setIsPad(boolean isPad) {
        mIsPad = isPad;
        updateDefaultBackground(getWidth(), getHeight());
    }

    public void setTextToDisplay(String text) {
        mTextToDisplay = text;
        invalidate();
    }

    public String getTextToDisplay() {
        return mTextToDisplay;
    }

    public Paint getTextPainter() {
        return mTextPainter;
    }

    public void setTextColor(int color) {
        mTextPainter.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mTextPainter.setTypeface(typeface);
        invalidate();
    }

    /** Space left above the default background's shape. */
    public int getInsetTop() {
        return mInset;
    }

    public int getInsetBottom() {
        return mInset;
    }

    /** setSelected from any thread. */
    public void postSelected(final boolean selected) {
        // View.post runs the change on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setSelected(selected);
            }
        });
    }

    /**
     * A path filled with a paint, and optionally a border path stroked with its own paint.
     */
    public class DefaultButtonDrawable extends Drawable {
        private final Path mPath;
        private final Path mBorderPath;
        private final Paint mPaint;
        private final Paint mBorderPaint;

        public DefaultButtonDrawable(Path path, Path borderPath, Paint paint, Paint borderPaint) {
            mPath = path;
            mBorderPath = borderPath;
            mPaint = paint;
            mBorderPaint = borderPaint;
        }

        @Override
        public void draw(Canvas canvas) {
            // Paths are in view coordinates, so they draw where they were built whatever bounds
            // the drawable gets.
            canvas.drawPath(mPath, mPaint);
            if (mBorderPath != null && mBorderPaint != null) {
                canvas.drawPath(mBorderPath, mBorderPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
