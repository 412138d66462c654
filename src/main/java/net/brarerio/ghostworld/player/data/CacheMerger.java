/*
 * Joins two cache files of the same stream. run skips the part of the follower that the file
 * already covers, copies the rest onto the file in 512-byte reads, then passes the four
 * constructor values back through MergerCallback. onMerged follows a finished copy and onError
 * follows any IOException. A cancel seen inside the copy loop ends the run with neither callback.
 */
package net.brarerio.ghostworld.player.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends the follower's bytes onto the file on its own thread. mFileStart plus the file's length
 * is taken as the end of the file's data, and mFollowerStart as the start of the follower's.
 */
public class CacheMerger extends Thread {
    /**
     * Public and final so callbacks and owners can read the offsets; they are the same values
     * passed to MergerCallback.
     */
    public final long mFileStart;
    public final long mFollowerStart;
    private static final String TAG = "CacheMerger";
    private File mFile, mFollower;

    private volatile boolean isCancel;

    public CacheMerger(long fileStart, File file, long followerStart, File follower) {
        this.mFileStart = fileStart;
        this.mFile = file;
        this.mFollowerStart = followerStart;
        this.mFollower = follower;
    }

    private MergerCallback mCallback;

    public void setCallback(MergerCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(mFollower);
            os = new FileOutputStream(mFile, true);
            // Follower bytes the file already covers are skipped. With mFileStart 0, a 1000-byte
            // file and mFollowerStart 800, 200 bytes are skipped.
            long skip = mFileStart + mFile.length() - mFollowerStart;
            // Only a positive overlap is skipped; at zero or below, the follower is appended from
            // its first byte.
            if (skip > 0) {
                is.skip(skip);
            }
            byte[] buffer = new byte[512];
            int len = is.read(buffer);
            while (len > 0) {
                // The return leaves any buffers already written in the file; the finally block
                // closes both streams.
                if (isCancel) {
                    return;
                }
                os.write(buffer, 0, len);
                len = is.read(buffer);
            }
            // Both streams are closed and nulled before onMerged, so the callback sees the
            // complete file and the finally block does not close them twice.
            is.close();
            is = null;
            os.close();
            os = null;
            if (mCallback != null) {
                mCallback.onMerged(mFileStart, mFile, mFollowerStart, mFollower);
            }
        } catch (IOException e) {
            // The file may already hold part of the follower when this runs, since writes are not
            // undone.
            Log.e(TAG, "merge failed", e);
            if (mCallback != null) {
                mCallback.onError(mFileStart, mFile, mFollowerStart, mFollower);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Takes effect at the next pass through the copy loop; once the last read has returned, the
     * merge still completes and calls onMerged.
     */
    public void cancel() {
        this.isCancel = true;
    }

    public interface MergerCallback {
        void onMerged(long fileStart, File file, long followerStart, File follower);

        void onError(long fileStart, File file, long followerStart, File follower);
    }
}
