/*
 * Draws a ring-shaped progress indicator: a faint full-circle track and, over it, an opaque arc
 * from the top whose sweep follows the drawable level. onBoundsChange sizes the ring to 45% of the
 * shorter side of the bounds. draw reuses one Paint for both passes, rewriting its colour and
 * alpha before each one.
 */
package net.brarerio.ghostworld.view.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StrokeCircle extends Drawable {
    private static final int DEFAULT_COLOR = 0xFFCBCBCB;
    private RectF mRectF;
    private Paint mPaint;
    private int mColor;
    /**
     * Alpha from setAlpha is kept here and not on the paint, because draw overwrites the paint's
     * alpha on every pass.
     */
    private int mAlpha = 255;

    public StrokeCircle() {
        this(DEFAULT_COLOR);
    }

    public StrokeCircle(int color) {
        mRectF = new RectF();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColor = color;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bound = getBounds();
        if (bound.isEmpty()) {
            return;
        }
        // Clearing the top bit lowers the colour's alpha from 0xFF to 0x7F, and the next line
        // scales that by mAlpha/255 for the faint track.
        mPaint.setColor(0x7FFFFFFF & mColor);
        mPaint.setAlpha(mPaint.getAlpha() * mAlpha / 255);
        canvas.drawArc(mRectF, 0, 360, false, mPaint);
        mPaint.setColor(0xFF000000 | mColor);
        mPaint.setAlpha(mAlpha);
        canvas.drawArc(mRectF, 270, getLevel() * 360 / 10000F, false, mPaint);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Bounds of 100 by 80 give a radius of 36 centred in them, which leaves a margin around
        // the stroke.
        final float radius = Math.min(bounds.width(), bounds.height()) * .45F;
        final float centerX = bounds.centerX();
        final float centerY = bounds.centerY();
        mRectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }
}
