/*
 * Fills a rounded rectangle with 30-pixel corner radii over the drawable's size, using one
 * anti-aliased Paint made in the constructor; alpha and color-filter calls change nothing.
 */
package com.torlenex.upwords;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArrowButtonDrawable extends Drawable {

    private Paint paint;

    public ArrowButtonDrawable() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        // Only the bounds' width and height are used, so drawing starts at the canvas origin.
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, 30, 30, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 255;
    }
}
