/*
 * Builds a closed three-point path once, in the constructor, from the given rect and orientation.
 * It draws that path with a fill paint and, when a border width is given, with a stroke paint
 * copied from the fill. Drawing ignores later bounds changes because the path keeps the rect's
 * absolute coordinates.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A triangle filling the given rect and pointing to one side, with corners rounded by a radius
 * and an optional border. It is drawn in that rect whatever bounds its holder gives it.
 */
public class ArrowDrawable extends Drawable {

    public enum Orientation { left, right, top, bottom }

    private final Path mPath = new Path();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint;

    public ArrowDrawable(Rect bounds, int color, Orientation orientation) {
        // No border and no rounding: a border width of 0 leaves mBorderPaint null.
        this(bounds, color, 0, orientation, 0, 0);
    }

    public ArrowDrawable(Rect bounds, int fillColor, int borderColor, Orientation orientation, float borderWidth, float cornerRadius) {
        switch (orientation) {
            // The tip sits at the middle of one side and the base runs along the opposite side;
            // with rect (0,0,20,40) pointing left, the points are (0,20), (20,0) and (20,40).
            case left:
                mPath.moveTo(bounds.left, bounds.exactCenterY());
                mPath.lineTo(bounds.right, bounds.top);
                mPath.lineTo(bounds.right, bounds.bottom);
                break;
            case right:
                mPath.moveTo(bounds.right, bounds.exactCenterY());
                mPath.lineTo(bounds.left, bounds.bottom);
                mPath.lineTo(bounds.left, bounds.top);
                break;
            case top:
                mPath.moveTo(bounds.exactCenterX(), bounds.top);
                mPath.lineTo(bounds.right, bounds.bottom);
                mPath.lineTo(bounds.left, bounds.bottom);
                break;
            case bottom:
                mPath.moveTo(bounds.exactCenterX(), bounds.bottom);
                mPath.lineTo(bounds.left, bounds.top);
                mPath.lineTo(bounds.right, bounds.top);
                break;
        }
        mPath.close();
        mFillPaint.setColor(fillColor);
        if (cornerRadius > 0) {
            mFillPaint.setPathEffect(new CornerPathEffect(cornerRadius));
        }
        if (borderWidth > 0) {
            // Copying the fill paint carries over anti-aliasing and the corner effect, so the
            // border follows the same rounded outline.
            mBorderPaint = new Paint(mFillPaint);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(borderWidth);
            mBorderPaint.setColor(borderColor);
        } else {
            mBorderPaint = null;
        }
        // Matches the drawable's bounds to the rect the path was built in.
        setBounds(bounds);
    }

    public void setPaintShader(Shader shader) {
        mFillPaint.setShader(shader);
        // The shader applies to the fill only; the border paint was copied before any shader was
        // set.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mFillPaint);
        if (mBorderPaint != null) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mFillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since everything outside the triangle is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
