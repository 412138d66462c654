/*
 * Lets a list row's foreground view be dragged left to uncover a menu view behind it, moving its
 * translationX between 0 (closed) and mMaxOffset (open, negative). It also takes over the row's
 * click and long click: a tap on a closed row calls performItemClick on the ListView, and a press
 * held for the long-press timeout runs this object as a Runnable to call the list's long-click
 * listener. The target's parent must be the row and the row's parent a ListView. A shared
 * CurrentMenu holder records the controller whose menu is open, so opening one row closes the one
 * opened before. mMaxOffset stays 0 until the menu's first layout.
 */
package net.brarerio.ghostworld.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import net.brarerio.ghostworld.App;

public class SwipeController
        implements View.OnTouchListener, View.OnLayoutChangeListener, Runnable, Animator.AnimatorListener {

    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    /**
     * Kept squared so the slop test compares squared distances without a square root.
     */
    private final int TOUCH_SLOP_SQUARE;
    private final int MIN_VELOCITY;
    private final int MAX_VELOCITY;

    private static final Handler HANDLER = App.sHandler;
    /**
     * Milliseconds of animation per pixel moved: 5 divided by density, so at density 2 a 100px
     * slide takes 250ms, that is 5ms per dp.
     */
    private static float sAnimationDurationFactor = 5f / Resources.getSystem().getDisplayMetrics().density;

    /**
     * One instance is passed to every controller that should close the others; mCurrent is the one
     * with an open menu, or null.
     */
    public static class CurrentMenu {
        public SwipeController mCurrent;
    }

    private CurrentMenu mCurrentMenu;
    private boolean inDrag;
    private boolean isLongClicked;
    private float mLastX, mLastY;
    private View mTarget, mMenu;
    private int mMaxOffset;
    private VelocityTracker mVelocityTracker;
    private ObjectAnimator mAnimator;

    public SwipeController(View target, View menu, CurrentMenu currentMenu) {
        ViewConfiguration vc = ViewConfiguration.get(target.getContext());
        int slop = vc.getScaledTouchSlop();
        TOUCH_SLOP_SQUARE = slop * slop;
        MIN_VELOCITY = vc.getScaledMinimumFlingVelocity();
        MAX_VELOCITY = vc.getScaledMaximumFlingVelocity();
        mCurrentMenu = currentMenu;
        mTarget = target;
        mMenu = menu;
        // Only an end value is given, so each start animates from the view's current translationX;
        // the end value is reset before each start.
        mAnimator = ObjectAnimator.ofFloat(target, "translationX", 0);
        mAnimator.addListener(this);
        menu.addOnLayoutChangeListener(this);
        // Leaves the menu unclickable at first and drops this controller from the holder if it was
        // recorded there.
        setMenuClickable(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // A touch that lands mid-slide stops the animation and continues as a drag from
                // the current position, so no long-press timer is started.
                if (mAnimator.isRunning()) {
                    inDrag = true;
                    mAnimator.cancel();
                    mTarget.getParent().requestDisallowInterceptTouchEvent(true);
                }
                isLongClicked = false;
                mTarget.setPressed(true);
                if (!inDrag) {
                    HANDLER.postDelayed(this, LONG_PRESS_TIMEOUT);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the long press has fired, the rest of the gesture is ignored.
                if (isLongClicked) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                float dx = x - mLastX;
                if (inDrag) {
                    float curOffset = mTarget.getTranslationX() + dx;
                    // Clamped to mMaxOffset..0: with mMaxOffset -200, translation -190 and dx -30
                    // the result is -200, not -220.
                    curOffset = Math.min(0, Math.max(mMaxOffset, curOffset));
                    mTarget.setTranslationX(curOffset);
                    mMenu.setVisibility(View.VISIBLE);
                    mLastX = x;
                    mLastY = y;
                } else {
                    // Before a drag starts mLastX and mLastY stay at the down point, so the
                    // distance adds up over the whole gesture.
                    float dy = y - mLastY;
                    float dxSquare = dx * dx;
                    float dySquare = dy * dy;
                    // A drag starts only past the touch slop and only when motion is more
                    // horizontal than vertical, so vertical moves stay with the list's scrolling.
                    if (dxSquare + dySquare > TOUCH_SLOP_SQUARE && dxSquare > dySquare) {
                        inDrag = true;
                        HANDLER.removeCallbacks(this);
                        mLastX = x;
                        mLastY = y;
                        mTarget.getParent().requestDisallowInterceptTouchEvent(true);
                        mTarget.setPressed(false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTarget.setPressed(false);
                if (isLongClicked) {
                    return false;
                }
                HANDLER.removeCallbacks(this);
                VelocityTracker vt = mVelocityTracker;
                // Velocity in pixels per second, capped at the maximum fling speed.
                vt.computeCurrentVelocity(1000, MAX_VELOCITY);
                float xV = vt.getXVelocity();
                float cur = mTarget.getTranslationX();
                if (inDrag) {
                    // A fast release follows its direction: rightward closes, leftward opens, and
                    // a row already at that end only has its menu visibility set.
                    if (Math.abs(xV) > MIN_VELOCITY) {
                        if (cur < 0 && xV > 0) {
                            mAnimator.setFloatValues(0);
                            mAnimator.setDuration((int) (-cur * sAnimationDurationFactor));
                            mAnimator.start();
                        } else if (cur > mMaxOffset && xV < 0) {
                            mAnimator.setFloatValues(mMaxOffset);
                            mAnimator.setDuration((int) ((cur - mMaxOffset) * sAnimationDurationFactor));
                            mAnimator.start();
                        } else {
                            mMenu.setVisibility(xV < 0 ? View.VISIBLE : View.GONE);
                        }
                        setMenuClickable(xV < 0);
                    } else {
                        // A slow release snaps to the nearer end: with mMaxOffset -200 the
                        // midpoint is -100, so -80 closes and -120 opens, at half the fling speed.
                        if (cur > mMaxOffset / 2) {
                            mAnimator.setFloatValues(0);
                            mAnimator.setDuration((int) (-cur * sAnimationDurationFactor * 2));
                            mAnimator.start();
                            setMenuClickable(false);
                        } else {
                            mAnimator.setFloatValues(mMaxOffset);
                            mAnimator.setDuration((int) ((cur - mMaxOffset) * sAnimationDurationFactor * 2));
                            mAnimator.start();
                            setMenuClickable(true);
                        }
                    }
                    inDrag = false;
                } else {
                    // Without a drag, a tap on an open row closes it rather than clicking, and a
                    // cancel on a closed row does nothing.
                    if (cur != 0) {
                        animateMenu(false);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        View item = (View) mTarget.getParent();
                        ListView lv = (ListView) item.getParent();
                        int position = lv.getPositionForView(item);
                        // The position is passed as both position and id.
                        lv.performItemClick(item, position, position);
                    }
                }
                // A new tracker is obtained on the next touch.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs once, on the menu's first layout: a 150px wide menu at density 2 gives -150 - 20 =
        // -170.
        mMenu.removeOnLayoutChangeListener(this);
        // negative offset: menu width plus a 10dp margin
        mMaxOffset = left - right - (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Cancels any slide and puts the row at its end state at once, with no animation.
     */
    public void setMenuVisible(boolean visibility) {
        if (mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mTarget.setTranslationX(visibility ? mMaxOffset : 0);
        setMenuClickable(visibility);
        mMenu.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Duration scales with distance left; if the row is already at the end, clickability is left
     * as it is too.
     */
    public void animateMenu(boolean visibility) {
        if (mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        float cur = mTarget.getTranslationX();
        float end = visibility ? mMaxOffset : 0;
        if (cur != end) {
            mAnimator.setFloatValues(end);
            mAnimator.setDuration((int) Math.abs((end - cur) * sAnimationDurationFactor));
            mAnimator.start();
            setMenuClickable(visibility);
        }
    }

    /**
     * Opening this menu animates the previously open one closed; clearing happens only if this
     * controller is the one recorded.
     */
    private void setMenuClickable(boolean clickable) {
        mMenu.setClickable(clickable);
        final SwipeController sc = mCurrentMenu.mCurrent;
        if (clickable) {
            if (sc != null && sc != this) {
                sc.animateMenu(false);
            }
            mCurrentMenu.mCurrent = this;
        } else if (sc == this) {
            mCurrentMenu.mCurrent = null;
        }
    }

    @Override
    public void run() {
        View item = (View) mTarget.getParent();
        ListView lv = (ListView) item.getParent();
        AdapterView.OnItemLongClickListener listener = lv.getOnItemLongClickListener();
        if (listener != null) {
            int position = lv.getPositionForView(item);
            listener.onItemLongClick(lv, item, position, position);
            isLongClicked = true;
            mTarget.setPressed(false);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The menu is hidden only when a slide ends fully closed; a cancelled animation leaves it
        // as it is.
        if (mTarget.getTranslationX() == 0) {
            mMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

}
