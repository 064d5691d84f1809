/*
 * Draws three rows, each a dot followed by a bar, inside a square that is half the bounds' height.
 * Alpha and colour filter are passed to the one paint.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A list symbol (three bullets with lines) in white, half the bounds' height, at their left side
 * and centred vertically.
 */
public class ListSymbolDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ListSymbolDrawable() {
        mPaint.setColor(0xffffffff);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With bounds 60px high: size 30, left at bounds.left + 15, rows 10 apart. Dots of radius
        // 2.5 sit at left + 2.5, and the 2.5px-thick bars run from left + 7.5 to left + 30.
        float size = bounds.height() / 2f;
        float left = bounds.left + size / 2;
        float top = bounds.exactCenterY() - size / 2;
        float row = size / 3;
        for (int i = 0; i < 3; i++) {
            float y = top + row * i + row / 2;
            canvas.drawCircle(left + row / 4, y, row / 4, mPaint);
            canvas.drawRect(left + row * 0.75f, y - row / 8, left + size, y + row / 8, mPaint);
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
        // Translucent, since only part of the bounds is painted.
        return PixelFormat.TRANSLUCENT;
    }
}
