/*
 * Base for the player's MediaDataSource implementations. It adds a state that subclasses set while
 * reading and that callers poll through getState; the state starts as STATE_READY.
 */
package net.brarerio.ghostworld.player.data;

import android.media.MediaDataSource;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.M)
public abstract class DataSource extends MediaDataSource {

    public static final int STATE_BUFFERING = 1; //preparing

    public static final int STATE_READY = 0; //fully prepared

    public static final int STATE_ERROR = -1; //error

    public static final int STATE_END = 2; //end of data

    protected int mState = STATE_READY;

    public int getState() {
        return mState;
    }

}
