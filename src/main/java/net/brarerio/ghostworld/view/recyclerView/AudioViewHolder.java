/*
 * Row holder for audio entries that turns raw touch events into press, click, swipe-to-reveal-menu
 * and drag-start gestures. onTouch follows each gesture from DOWN to UP or CANCEL. It slides
 * mContent horizontally between 0 and the negative mMaxOffset, then settles it with mAnimator.
 * mMaxOffset is read from the first layout of mMenu. The item holders of one adapter share a
 * CurrentMenu, which setMenuClickable updates so that opening one row's menu closes the one
 * recorded before. Header rows use the one-argument constructor, which leaves the views and
 * thresholds unset.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import net.brarerio.ghostworld.App;
import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.view.drawable.SolidCircle;
import net.brarerio.ghostworld.view.drawable.StrokeCircle;

public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable, Animator.AnimatorListener, View.OnLayoutChangeListener {
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final Handler HANDLER = App.sHandler;
    /**
     * Squared touch slop, compared with the squared move distance to avoid a square root; it is
     * zero for header holders.
     */
    private final int TOUCH_SLOP_SQUARE;
    private final int MIN_VELOCITY;
    private final int MAX_VELOCITY;
    /**
     * Milliseconds per pixel of slide: 5/density, which is 5 ms per dp, so at density 2 a 100 px
     * slide takes 250 ms.
     */
    private static float sAnimationDurationFactor = 5.0f/ Resources.getSystem().getDisplayMetrics().density;
    private DragCallback mDragCallback;
    /**
     * True while a horizontal swipe owns the gesture. It is set on DOWN over a running animation,
     * or on a horizontal move in menu mode.
     */
    private boolean inDrag;
    private boolean isLongClicked;
    private float mLastX;
    private float mLastY;
    private VelocityTracker mVelocityTracker;
    private CurrentMenu mCurrentMenu;
    private int mMode = AudioRvAdapter.MODE_SIMPLE;

    public ObjectAnimator mAnimator;
    /**
     * Translation of mContent when fully open; it is negative, set in onLayoutChange, and stays 0
     * until mMenu first lays out.
     */
    public int mMaxOffset;
    public View mContent;
    public View mMenu;
    public TextView mNameView;
    public ImageView mPlayProgressView;
    public ImageView mDownloadView;
    public View mDownloadProgressView;
    public View mHeadView;
    public View mDeleteButton;
    public View mOrderBar;

    public AudioViewHolder(View view) {
        super(view);
        // The adapter sets no touch listener on header rows, so the thresholds are zero and the
        // view fields stay null.
        TOUCH_SLOP_SQUARE = 0;
        MIN_VELOCITY = 0;
        MAX_VELOCITY = 0;
    }

    public AudioViewHolder(View view, CurrentMenu currentMenu) {
        super(view);
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        int slop = vc.getScaledTouchSlop();
        TOUCH_SLOP_SQUARE = slop * slop;
        MIN_VELOCITY = vc.getScaledMinimumFlingVelocity();
        MAX_VELOCITY = vc.getScaledMaximumFlingVelocity();
        mCurrentMenu = currentMenu;
        mContent = view.findViewById(R.id.ll_content);
        mMenu = view.findViewById(R.id.tv_delete);
        // One animator is reused for every slide; each caller sets its end value and duration
        // before starting it.
        mAnimator = ObjectAnimator.ofFloat(mContent, "translationX", 0);
        mAnimator.addListener(this);
        // The menu width is known only after layout; onLayoutChange removes this listener after
        // its first call.
        mMenu.addOnLayoutChangeListener(this);

        mNameView = (TextView) mContent.findViewById(R.id.tv_name);
        mPlayProgressView = (ImageView) mContent.findViewById(R.id.iv_left);
        mPlayProgressView.setImageDrawable(new SolidCircle(4.5f));
        mDownloadView = (ImageView) mContent.findViewById(R.id.iv_download);
        mDownloadProgressView = mContent.findViewById(R.id.v_progress);
        mDownloadProgressView.setBackground(new StrokeCircle());
        mHeadView = mContent.findViewById(R.id.v_head);
        mDeleteButton = mContent.findViewById(R.id.iv_delete);
        mOrderBar = mContent.findViewById(R.id.iv_order);
        setMenuClickable(false);
    }

    public void setMode(int mode) {
        // Views change only on a real mode change. Simple and menu modes look the same. Order mode
        // shows the order bar and delete button and makes the download button non-clickable. Any
        // other value is recorded without touching the views.
        if (mode != mMode) {
            switch (mode) {
                case AudioRvAdapter.MODE_SIMPLE:
                    mOrderBar.setVisibility(View.GONE);
                    mDeleteButton.setVisibility(View.GONE);
                    mDownloadView.setClickable(true);
                    break;
                case AudioRvAdapter.MODE_MENU:
                    mOrderBar.setVisibility(View.GONE);
                    mDeleteButton.setVisibility(View.GONE);
                    mDownloadView.setClickable(true);
                    break;
                case AudioRvAdapter.MODE_ORDER:
                    mOrderBar.setVisibility(View.VISIBLE);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mDownloadView.setClickable(false);
                    break;
            }
            mMode = mode;
        }
    }

    public void setDragCallback(DragCallback cb) {
        mDragCallback = cb;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Created lazily for each gesture and recycled at the end of a non-order UP or CANCEL.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                // Touching a row mid-slide catches it: the animation stops where it is, the
                // gesture continues as a drag, and the list is kept from intercepting.
                if (mAnimator.isRunning()) {
                    inDrag = true;
                    mAnimator.cancel();
                    mContent.getParent().requestDisallowInterceptTouchEvent(true);
                }
                isLongClicked = false;
                if (mMode == AudioRvAdapter.MODE_ORDER) {
                    // Only touches to the right of the order bar's left edge start a reorder drag
                    // through the drag callback.
                    if (mLastX > mOrderBar.getLeft() && mDragCallback != null) {
                        mDragCallback.onStartDrag(this);
                    }
                } else {
                    mContent.setPressed(true);
                    HANDLER.postDelayed(this, LONG_PRESS_TIMEOUT);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                boolean isPressed = mContent.isPressed();
                mContent.setPressed(false);
                if (isLongClicked) {
                    return false;
                }
                if (mMode == AudioRvAdapter.MODE_ORDER) {
                    // In order mode, lifting left of the delete button's right edge clicks it; a
                    // cancel never clicks.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() < mDeleteButton.getRight()) {
                        mDeleteButton.performClick();
                    }
                    //downloadView吃掉事件
                    return false;
                } else {
                    HANDLER.removeCallbacks(this);
                    // Velocity in pixels per second, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, MAX_VELOCITY);
                    float vx = mVelocityTracker.getXVelocity();
                    float tx = mContent.getTranslationX();
                    if (inDrag) {
                        // A fast release follows the fling direction: rightward closes an open row
                        // and leftward opens it. At the limit in that direction, only the menu
                        // visibility is set. Clickability follows the direction either way.
                        if (Math.abs(vx) > MIN_VELOCITY) {
                            if (tx < 0 && vx > 0) {
                                mAnimator.setFloatValues(0);
                                mAnimator.setDuration((int) (-tx * sAnimationDurationFactor));
                                mAnimator.start();
                            } else if (tx > mMaxOffset && vx < 0) {
                                mAnimator.setFloatValues(mMaxOffset);
                                mAnimator.setDuration((int) ((tx - mMaxOffset) * sAnimationDurationFactor));
                                mAnimator.start();
                            } else {
                                mMenu.setVisibility(vx < 0 ? View.VISIBLE : View.GONE);
                            }
                            setMenuClickable(vx < 0);
                        } else if (tx > mMaxOffset / 2) {
                            mAnimator.setFloatValues(0);
                            mAnimator.setDuration((int) (-tx * sAnimationDurationFactor * 2));
                            mAnimator.start();
                            setMenuClickable(false);
                        } else {
                            mAnimator.setFloatValues(mMaxOffset);
                            mAnimator.setDuration((int) ((tx - mMaxOffset) * sAnimationDurationFactor * 2));
                            mAnimator.start();
                            setMenuClickable(true);
                        }
                        inDrag = false;
                    } else if (tx != 0) {
                        animateMenu(false);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isPressed) {
                        mContent.performClick();
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isLongClicked) {
                    return false;
                }
                if (mMode == AudioRvAdapter.MODE_ORDER) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                float dx = x - mLastX;
                if (inDrag) {
                    float tx = mContent.getTranslationX() + dx;
                    // Clamps tx into [mMaxOffset, 0]: with mMaxOffset -180, -200 becomes -180 and
                    // 15 becomes 0.
                    tx = Math.min(0, Math.max(mMaxOffset, tx));
                    mContent.setTranslationX(tx);
                    mMenu.setVisibility(View.VISIBLE);
                    mLastX = x;
                    mLastY = y;
                } else {
                    float dy = y - mLastY;
                    // Movement inside the slop circle is ignored, so small jitters keep the press
                    // and the pending post alive.
                    if (dx * dx + dy * dy <= TOUCH_SLOP_SQUARE) {
                        //do nothing
                    } else {
                        if (mMode == AudioRvAdapter.MODE_MENU) {
                            // Only movement more horizontal than vertical starts a swipe, and the
                            // anchor is reset so the slide begins from this point.
                            if (dx * dx > dy * dy) {
                                if (mMode == AudioRvAdapter.MODE_MENU) {
                                    inDrag = true;
                                    HANDLER.removeCallbacks(this);
                                    mLastX = x;
                                    mLastY = y;
                                    // From here the list cannot intercept, so vertical drift of
                                    // the finger does not turn the swipe into a scroll.
                                    mContent.getParent().requestDisallowInterceptTouchEvent(true);
                                    mContent.setPressed(false);
                                }
                            }//else do nothing
                        } else {
                            // Any move past the slop cancels the pending post and the press
                            // highlight, and leaves the list free to scroll.
                            HANDLER.removeCallbacks(this);
                            mContent.getParent().requestDisallowInterceptTouchEvent(false);
                            mContent.setPressed(false);
                        }
                    }
                }
                break;
        }
        // Consumes every event except the early returns, so the row keeps receiving the rest of
        // the gesture.
        return true;
    }

    @Override
    public void run() {
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        mMenu.removeOnLayoutChangeListener(this);
        // Negative menu width minus a 10 dp margin: a 160 px menu at density 2 gives -160 - 20 =
        // -180.
        mMaxOffset = left - right - (int) (10 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sets the slide state instantly, with no animation; the adapter calls this with false when a
     * row is recycled.
     */
    public void setMenuVisible(boolean visible) {
        if (mAnimator != null) {
            if (mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            mContent.setTranslationX(visible ? mMaxOffset : 0);
            setMenuClickable(visible);
            mMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Slides to open or closed at the shared speed, with a duration proportional to distance: 180
     * px at density 2 takes 450 ms. It does nothing when the row is already there.
     */
    public void animateMenu(boolean visible) {
        if (mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        float tx = mContent.getTranslationX();
        float end = visible ? mMaxOffset : 0;
        if (tx != end) {
            mAnimator.setFloatValues(end);
            mAnimator.setDuration((int) Math.abs((end - tx) * sAnimationDurationFactor));
            mAnimator.start();
            setMenuClickable(visible);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Hides the menu once the content is fully back at 0; a row that ends open keeps its menu
        // shown.
        if (mContent.getTranslationX() == 0) {
            mMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Keeps the shared CurrentMenu pointing at the row whose menu is clickable. Enabling animates
     * the previously recorded row closed and records this one. Disabling clears the record only if
     * this row holds it.
     */
    private void setMenuClickable(boolean clickable) {
        mMenu.setClickable(clickable);
        AudioViewHolder current = mCurrentMenu.mCurrent;
        if (clickable) {
            if (current != null && current != this) {
                current.animateMenu(false);
            }
            mCurrentMenu.mCurrent = this;
        } else {
            if (current == this) {
                mCurrentMenu.mCurrent = null;
            }
        }
    }

    /**
     * Lets a holder ask its owner to start a reorder drag; the adapter forwards the request to
     * ItemTouchHelper.startDrag.
     */
    public interface DragCallback {
        void onStartDrag(AudioViewHolder holder);
    }

    /**
     * Mutable box shared by all holders of one adapter, naming the row whose menu was last made
     * clickable.
     */
    public static class CurrentMenu {
        public AudioViewHolder mCurrent;

    }
}
