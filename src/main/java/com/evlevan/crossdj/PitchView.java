package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;

/**
 * The deck's pitch fader (tablet): the top end is +range %, the bottom end -range %, the middle
 * the track's own tempo. It sends the pitch as a ratio (0.08 for +8 %) and shows the one the
 * engine reports, which sync may also change.
 */
public class PitchView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPlayerIdx;
    private int mPitchRange = 16;
    private double mPitch = 0;

    public PitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /**
     * @param pitchRange the most the pitch may move, in percent either way.
     */
    public void setPitchRange(int pitchRange) {
        mPitchRange = pitchRange;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CrossDJApplication.cross.registerListener(mPlayerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, "pitch", "PitchView", "pitchListener", "(D)V", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CrossDJApplication.cross.unRegisterListener(mPlayerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, this);
    }

    // Called by name from the native layer
    public void pitchListener(double pitch) {
        mPitch = pitch;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            double fromCenter = Math.max(-1, Math.min(1, 1 - 2 * event.getY() / getHeight()));
            CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.PITCH, fromCenter * mPitchRange / 100);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float y = (float) ((1 - mPitch * 100 / mPitchRange) * getHeight() / 2);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(cx - 2, 0, cx + 2, getHeight(), mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(0, y - 6, getWidth(), y + 6, mPaint);
        canvas.drawText(String.format("%+.1f%%", mPitch * 100), cx, getHeight() - 4, mPaint);
    }
}
