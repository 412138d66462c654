/*
 * Draws a row of page dots centred in the view, grey for each page and white for the active one.
 * Each dot has a 3dp radius and sits in a square cell four radii wide, so neighbouring dots are
 * spaced by two radii. Callers set the count and active index; onMeasure sizes the view from the
 * count, and onDraw lays out the dots from the actual width and height.
 */
package net.brarerio.ghostworld.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private static final int COLOR_NORMAL = 0xff999999;
    private static final int COLOR_ACTIVE = 0xffffffff;

    private Paint mPaint;
    private int mActive;
    private int mCount;

    private static final int DOT_SIZE = 3;
    private float mDotRadius;

    public PageIndicator(Context context) {
        super(context);
        init(context);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Converts 3dp to pixels: at density 2.0 the radius is 6px and each cell 24px.
        mDotRadius = DOT_SIZE * context.getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for one cell per page across and one cell high, so 5 pages at 6px radius want 120
        // by 24; a negative count wants zero width, and resolveSize applies the parent's limits.
        int itemWidth = (int) (mDotRadius * 4);
        int desiredWidth = itemWidth * Math.max(0, mCount);
        int desiredHeight = itemWidth;
        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCount > 0) {
            int width = getWidth();
            int height = getHeight();
            int itemWidth = (int) (mDotRadius * 4);
            int curWidth = itemWidth * mCount;
            // l is the centre of the first dot: the free space split evenly, plus half a cell.
            // With width 200 and a 120 row, l is 40 + 12 = 52 and the next dot is at 76.
            float l = (width - curWidth) / 2f + mDotRadius * 2;
            float t = height / 2f;
            mPaint.setColor(COLOR_NORMAL);
            // The active dot is skipped in the grey pass and painted white afterwards; an active
            // index outside 0 to count-1 leaves every dot grey.
            for (int i = 0; i < mCount; i++) {
                if (i != mActive) {
                    canvas.drawCircle(l + i * itemWidth, t, mDotRadius, mPaint);
                }
            }
            if (mActive >= 0 && mActive < mCount) {
                mPaint.setColor(COLOR_ACTIVE);
                canvas.drawCircle(l + mActive * itemWidth, t, mDotRadius, mPaint);
            }
        }
    }

    public int getCount() {
        return mCount;
    }

    /**
     * A new count changes the measured width, so it needs a layout pass, and a redraw where the
     * size stays. A new active index only needs a redraw.
     */
    public void setCount(int count) {
        if (mCount != count) {
            mCount = count;
            requestLayout();
            invalidate();
        }
    }

    public int getActive() {
        return mActive;
    }

    public void setActive(int active) {
        if (mActive != active) {
            mActive = active;
            invalidate();
        }
    }

}
