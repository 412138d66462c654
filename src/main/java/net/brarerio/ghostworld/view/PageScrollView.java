/*
 * Lays the children out one page-width apart on a single row and moves between them by scrolling
 * the view itself. Touches pass first through onInterceptTouchEvent, which takes the gesture only
 * once it turns horizontal past the touch slop or lands during a snap. onTouchEvent then drags
 * scrollX between 0 and the last page and, on release, gives the tracked velocity to snap. snap
 * starts a Scroller run that computeScroll plays frame by frame, and every scroll change reaches
 * the listener through onScrollChanged.
 */
package net.brarerio.ghostworld.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

/**
 * Horizontal pager: children side by side, one page wide each, dragged with the finger and
 * snapped to a page on release. Only horizontal drags are taken from the children, so their
 * clicks still work. The listener hears the position in pages (scrollX / page width).
 */
public class PageScrollView extends ViewGroup {

    public interface ScrollListener {
        /**
         * Gets the position in pages, with fractions: 1.5 is halfway between the second and third
         * pages.
         */
        void onScroll(float scroll);
    }

    /**
     * Milliseconds; it caps the snap duration that snap works out.
     */
    private static final int MAX_SNAP_DURATION = 400;

    /**
     * Runs the snap animation; while it is unfinished, onLayout leaves the scroll alone and a new
     * touch stops it.
     */
    private Scroller mScroller;
    /**
     * Lives from the first event of a gesture until onTouchEvent recycles it on up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    /**
     * The down point is used to judge the drag direction; mLastX is the x last applied to the
     * scroll.
     */
    private float mDownX, mDownY, mLastX;
    private boolean mDragging;
    private ScrollListener mScrollListener;

    public PageScrollView(Context context) {
        super(context);
        init(context);
    }

    public PageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Four times the system minimum, so only a brisk swipe counts as a fling: a minimum of 50
        // px/s gives 200.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    private int getPageWidth() {
        // The inner width: each page is this wide, and the next child starts exactly one page
        // further on.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getMaxScrollX() {
        // Three children with 300 px pages give 600; with no children, max keeps it at 0.
        return Math.max(0, (getChildCount() - 1) * getPageWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Each child is made exactly one page wide, whatever width it asks for.
        int page = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(page, MeasureSpec.EXACTLY);
        int vPadding = getPaddingTop() + getPaddingBottom();
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The child's height comes from its own layout params, within the parent's spec less
            // vertical padding.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, vPadding,
                    child.getLayoutParams().height);
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // As tall as the tallest child plus padding, within what the parent's spec allows.
        setMeasuredDimension(width, resolveSize(maxHeight + vPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int page = getPageWidth();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit at paddingLeft + i * page, so scrollX = i * page shows child i.
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
            left += page;
        }
        // After pages were removed or the width changed, stay on a page that exists.
        if (mScroller.isFinished() && !mDragging && page > 0) {
            // scrollX 620 with 300 px pages rounds to page 2; if only two children are left, that
            // becomes page 1 and scrollX 300.
            int target = Math.min(Math.round(getScrollX() / (float) page), getChildCount() - 1);
            scrollTo(Math.max(0, target) * page, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int page = getPageWidth();
        if (mScrollListener != null && page > 0) {
            // scrollX 450 with 300 px pages reports 1.5.
            mScrollListener.onScroll(l / (float) page);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Events pass here before the children see them, so tracking starts here and the fling
        // velocity covers the whole gesture.
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                // A touch during the snap catches the page where it is.
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.abortAnimation();
                    // Keeps the parent off this gesture now that the pager owns it.
                    keepTouches();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfHorizontal(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the drag so the next gesture starts by judging direction again.
                mDragging = false;
                break;
        }
        // Returning true takes the gesture: the child under the finger gets a cancel, and later
        // events come to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        switch (ev.getActionMasked()) {
            // A down reaches here only when no child took it, such as on padding; returning true
            // keeps the rest of the gesture here.
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfHorizontal(ev);
                }
                if (mDragging) {
                    float x = ev.getX();
                    // Moving the finger left raises scrollX: with mLastX 200 and x 180, the
                    // content moves 20 px forward.
                    int scrollX = Math.round(getScrollX() + mLastX - x);
                    mLastX = x;
                    // Clamped so a drag never goes before the first page or past the last one.
                    scrollTo(Math.max(0, Math.min(scrollX, getMaxScrollX())), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Units of 1000 give the velocity in pixels per second, the same unit as
                    // mMinFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    snap(mVelocityTracker.getXVelocity());
                    mDragging = false;
                }
                // Recycled after every up or cancel; track obtains a new one on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Clearing on down keeps the previous gesture's motion out of this velocity.
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        // It must pass the slop and be more horizontal than vertical, so vertical drags stay with
        // the parent's scroll and taps still reach the children.
        if (dx > mTouchSlop && dx > dy) {
            mDragging = true;
            // Starting from here keeps the slop distance from showing as a jump in the scroll.
            mLastX = ev.getX();
            keepTouches();
        }
    }

    /**
     * Keeps the parents (the page's vertical ScrollView) from taking over the drag.
     */
    private void keepTouches() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A fling goes one page in its direction; a slow release goes to the nearest page.
     */
    private void snap(float velocityX) {
        int page = getPageWidth();
        if (page <= 0 || getChildCount() == 0) {
            return;
        }
        float position = getScrollX() / (float) page;
        int target;
        // A negative velocity is a finger moving left, which goes forward. At position 1.2 a left
        // fling gives floor 1 + 1 = 2, and a right fling gives ceil 2 - 1 = 1; at exactly 1.0 they
        // give 2 and 0.
        if (velocityX < -mMinFlingVelocity) {
            target = (int) Math.floor(position) + 1;
        } else if (velocityX > mMinFlingVelocity) {
            target = (int) Math.ceil(position) - 1;
        } else {
            target = Math.round(position);
        }
        // Keeps a fling from the first or last page on a page that exists.
        target = Math.max(0, Math.min(target, getChildCount() - 1));
        int dx = target * page - getScrollX();
        // Half a 300 px page takes 150 * 400 / 300 + 100 = 300 ms; a full page would take 500 and
        // is capped at 400; no distance still takes 100.
        int duration = Math.min(MAX_SNAP_DURATION, Math.abs(dx) * MAX_SNAP_DURATION / page + 100);
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        // Asks for a frame so that computeScroll starts playing the Scroller.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's x, which fires onScrollChanged, and asks for another
        // frame until the Scroller reports it is done.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
