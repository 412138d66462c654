package net.brarerio.ghostworld.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * "Get code" button: a click starts a 60 s countdown (disabled, showing the seconds left) and
 * still reaches the click listener, which calls resetState() when the request is not sent.
 */
public class CountdownView extends TextView {

    private static final long DURATION_MS = 60 * 1000;

    private CharSequence mText;
    private long mEndTime;
    private boolean mCounting;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mCounting)
                return;
            long left = mEndTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                resetState();
            } else {
                setText((left + 999) / 1000 + "秒");
                postDelayed(this, (left - 1) % 1000 + 1);
            }
        }
    };

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // Started before the listener runs, so the listener can cancel it at once.
        if (!mCounting && isEnabled()) {
            mText = getText();
            mCounting = true;
            mEndTime = SystemClock.elapsedRealtime() + DURATION_MS;
            setEnabled(false);
            mTick.run();
        }
        return super.performClick();
    }

    /**
     * Stops the countdown and restores the text and the enabled state.
     */
    public void resetState() {
        removeCallbacks(mTick);
        if (mCounting) {
            mCounting = false;
            setText(mText);
        }
        setEnabled(true);
    }
}
