/*
 * Turns finger drags into scratch moves for one deck. On touch-down the finger's angle around the
 * view centre is stored and listeners hear that a scratch started. Each move sends the signed
 * angle turned since the last event, as a fraction of a full turn, to the engine's SCRATCH
 * parameter, and adds it to a running angle that only drives the drawn marker. Lifting or
 * cancelling the touch tells listeners the scratch ended.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.utils.CrossUtils;

import java.util.ArrayList;

/**
 * The deck's platter. Turning it with a finger scratches the track: each move sends the turned
 * angle, in turns, as the deck's SCRATCH parameter. Listeners hear when a scratch starts (finger
 * down) and ends (finger up).
 */
public class JogWheel extends View {

    public interface JogScratchListener {
        void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx);
    }

    private final ArrayList<JogScratchListener> mListeners = new ArrayList<JogScratchListener>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPlayerIdx;
    /**
     * Total rotation in degrees since the view was created; it is used only to place the marker
     * line.
     */
    private double mAngle = 0;
    /**
     * Finger angle at the previous touch event; each move measures its change from this angle.
     */
    private double mTouchAngle;

    public JogWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(6);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        invalidate();
    }

    public void addJogScratchListener(JogScratchListener listener) {
        mListeners.add(listener);
    }

    private double angleOf(MotionEvent event) {
        // Gives degrees in -180..180 with 0 at the right. Screen y grows downward, so clockwise
        // drags give rising angles.
        return Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
    }

    private void notifyScratch(boolean started) {
        // Listeners are told in the order they were added, with this view's deck index.
        for (JogScratchListener listener : mListeners) {
            listener.onJogScratchEvent(started, mPlayerIdx);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchAngle = angleOf(event);
                notifyScratch(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example across the seam: from 170 to -170 the delta is (-170 - 170 + 540) % 360
                // - 180 = 20, so the drag counts as 20 degrees clockwise, not 340 back. The sum
                // inside is always positive, so Java's % gives no negative remainder.
                double angle = angleOf(event);
                // Crossing the -180/180 seam counts as the short way round.
                double delta = (angle - mTouchAngle + 540) % 360 - 180;
                mTouchAngle = angle;
                mAngle += delta;
                // Sends 20 degrees as 20 / 360 ≈ 0.056 of a turn.
                CrossDJApplication.cross.setPlayerParameter(mPlayerIdx, CrossInstanceAbstraction.PlayerParameter.SCRATCH, delta / 360);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyScratch(false);
                break;
        }
        // Taking every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 4-pixel inset keeps the 6-pixel stroke, which reaches 3 pixels out from the radius,
        // inside the view.
        float r = Math.min(cx, cy) - 4;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xff2d2f32);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(CrossUtils.getPlayerColor(mPlayerIdx));
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The -90 puts the marker at 12 o'clock when mAngle is 0. Positive angles turn it
        // clockwise, matching the drag.
        double a = Math.toRadians(mAngle - 90);
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), mPaint);
    }
}
