/*
 * Draws a small filled progress disc: a thin outline circle of fixed radius centred in the bounds,
 * then a filled pie slice whose sweep follows the drawable level. The radius is given in dp and
 * converted to pixels once, at construction. Each bounds change re-centres the oval for the pie
 * slice, and draw reads both the radius and that oval.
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

public class SolidCircle extends Drawable {
    public static final int DEFAULT_COLOR = 0xFFCBCBCB;
    private float mRadius;
    private Paint mPaint;
    private RectF mRectF;

    public SolidCircle(float radius) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(DEFAULT_COLOR);
        // Converts the dp radius to pixels, so 4.5 at density 2 gives 9 px; the outline stroke is
        // one dp wide.
        radius *= Resources.getSystem().getDisplayMetrics().density;
        mRadius = radius;
        mPaint.setStrokeWidth(Resources.getSystem().getDisplayMetrics().density);
        mRectF = new RectF(0, 0, radius, radius);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bound = getBounds();
        if (bound.isEmpty()) {
            return;
        }
        float cx = bound.centerX();
        float cy = bound.centerY();

        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, mRadius, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        // Starts at 270°, the top, and sweeps clockwise by level/10000 of a full turn, so level
        // 2500 fills a 90° quarter; useCenter true makes it a pie wedge rather than a bare arc.
        canvas.drawArc(mRectF, 270, getLevel() * 360 / 10000F, true, mPaint);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        mPaint.setAlpha(alpha);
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
        float cx = bounds.width() / 2.0f;
        float cy = bounds.height() / 2.0f;
        mRectF.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
    }

}
