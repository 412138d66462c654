/*
 * Receives media button broadcasts, reads the attached KeyEvent and, on key release, logs which
 * transport action was pressed; it does not change playback itself.
 */
package net.brarerio.ghostworld.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaButton";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action check makes the receiver ignore any other broadcast delivered to it.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Events whose action is not ACTION_UP fall through without logging anything.
                if (k.getAction() == KeyEvent.ACTION_UP) {
                    // UP 和 DONW出发一次
                    int code = k.getKeyCode();
                    // The headset hook and play/pause keys share one log message, as do next and
                    // skip-forward, while previous logs its own.
                    switch (code) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.w(TAG, "PLAY_PAUSE");
                            break;
                        // Keys other than these five are ignored.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                            Log.w(TAG, "FORWARD");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.w(TAG, "PREVIOUS");
                            break;
                    }
                }
            }
        }
    }
}
