package net.brarerio.ghostworld;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Base of the app's activities: a modal "please wait" indicator that screens turn on while a
 * request runs.
 */
public class BaseActivity extends AppCompatActivity {

    private Dialog mWaitDialog;

    /**
     * Shows or hides the wait indicator. Repeated or unbalanced calls are fine (it is a state, not
     * a count); showing does nothing once the activity is finishing or destroyed.
     */
    public void setUserWaiting(boolean waiting) {
        if (waiting) {
            if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && isDestroyed())) {
                return;
            }
            if (mWaitDialog == null) {
                mWaitDialog = new Dialog(this);
                mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mWaitDialog.setCancelable(false);
                mWaitDialog.setCanceledOnTouchOutside(false);
                mWaitDialog.setContentView(new ProgressBar(this));
                Window window = mWaitDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
            if (!mWaitDialog.isShowing()) {
                mWaitDialog.show();
            }
        } else if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog's window must go with the activity's.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        super.onDestroy();
    }
}
