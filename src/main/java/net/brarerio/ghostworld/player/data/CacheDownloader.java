/*
 * Runs one HTTP GET on its own thread to fill a file with a byte range of the URL, resuming after
 * whatever the file already holds and appending to it. The Range header and the bytes passed over
 * on a full reply both come from mStart plus the file's current length. The Callback is called on
 * this thread: onStart after a 2xx reply, onCachedEnough at most once per run, and onFinish with
 * getStatus already set to the outcome. cancel only sets a flag, which run polls before
 * connecting, after the reply and after each written buffer.
 */
package net.brarerio.ghostworld.player.data;

import android.util.Log;

import com.norroro.network.volley.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheDownloader extends Thread {
    /**
     * 204800 bytes, counted over this run's writes only, not over bytes already in the file.
     */
    public static final int MIN_CACHE_SIZE = 200 * 1024;

    /**
     * 下载状态
     */
    public static final int ERROR_CONNECTION = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_FILE = -3;
    public static final int SUCCESS = 1;
    public static final int CANCEL = 2;
    public static final int RUNNING = 0;

    /**
     * Used for both the connect and the read timeout, so a stalled read ends in a java.net timeout
     * and ERROR_NETWORK.
     */
    private static final int TIMEOUT = 10 * 1000;

    private String mUrl;

    /**
     * 下载的位置
     */
    private long mStart, mEnd;

    /**
     * Content length of the reply, or for a 206 the full stream size from Content-Range; it stays
     * 0 until a 2xx reply arrives.
     */
    private int mTotal;

    /**
     * Stays RUNNING until onFinish stores one of the final states.
     */
    private int mState = RUNNING;

    private File mFile;

    /**
     * Volatile so a cancel from another thread is seen by the loop in run.
     */
    private volatile boolean isCanceled;

    private static final String TAG = "CacheDownloader";

    /**
     * @param url   下载的地址
     * @param file  下载的文件
     * @param start 下载的起点
     * @param end   小于等于零，到文件结尾
     */
    public CacheDownloader(String url, File file, long start, long end) {
        this.mUrl = url;
        this.mFile = file;
        this.mStart = start;
        this.mEnd = end;
        // The parent directories are made up front so the append stream in run can create the
        // file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    private Callback mCallback;

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (isCanceled) {
            Log.e(TAG, "已取消1");
            onFinish(CANCEL);
            return;
        }
        Log.d(TAG, "Download start");
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            // 创建URL
            URL url = new URL(mUrl);
            // 创建连接
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Api-Token", Network.getToken());

            // With mStart 1000 and 300 bytes already in the file, the request starts at byte 1300.
            long start = mStart + mFile.length();
            String range;
            // An mEnd of zero or less asks for everything from start to the end of the stream.
            if (mEnd <= 0) {
                range = String.format("bytes=%d-", start);
            } else if (start > mEnd) { // mEnd is inclusive: at start == mEnd one byte is left
                onFinish(SUCCESS);
                return;
            } else {
                range = String.format("bytes=%d-%d", start, mEnd);
            }
            Log.d(TAG, "Range = " + range);
            conn.addRequestProperty("Range", range);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299, redirects included, ends the run before a byte is
            // written.
            if (code < 200 || code > 299) {
                onFinish(ERROR_CONNECTION);
                Log.e(TAG, "连接失败 " + code);
                return;
            }
            if (isCanceled) {
                Log.e(TAG, "已取消2");
                onFinish(CANCEL);
                return;
            }
            // For a 206, "bytes 1300-2047/5000" gives a total of 5000 in place of the 748 bytes of
            // this reply.
            mTotal = conn.getContentLength();
            if (code == 206) {
                String content = conn.getHeaderField("Content-Range");
                if (content != null) {
                    int at = content.indexOf('/');
                    if (at != -1) {
                        String size = content.substring(at + 1);
                        mTotal = Integer.parseInt(size);
                    }
                }
            }
            Log.d(TAG, "Connected. Total=" + mTotal);
            onConnected();
            InputStream is = conn.getInputStream();
            // A 200 reply ignored the range and sends the stream from byte 0, so the bytes before
            // start are passed over.
            if (code == 200) {
                is.skip(start);
            }
            // Opened in append mode so the bytes already held stay in front, which the start
            // offset above relies on.
            os = new FileOutputStream(mFile, true);
            byte[] buff = new byte[512];
            int len, total = 0;
            len = is.read(buff);
            boolean isNotified = false;
            while (len > 0) {
                os.write(buff, 0, len);
                total += len;
                // The check follows the write, so the buffer just read stays in the file; the
                // finally block closes the stream and disconnects.
                if (isCanceled) {
                    onFinish(CANCEL);
                    Log.e(TAG, String.format("已取消3 %d/%d", start + total, mEnd));
                    return;
                }
                // isNotified keeps this to a single call even though total keeps growing past the
                // threshold.
                if (!isNotified && total >= MIN_CACHE_SIZE) {
                    if (mCallback != null) {
                        mCallback.onCachedEnough(this);
                    }
                    isNotified = true;
                }
                len = is.read(buff);
            }
            // The stream is closed and nulled before onFinish so the callback sees all bytes on
            // disk and the finally block does not close it again.
            os.close();
            os = null;
            onFinish(SUCCESS);
            is.close();
        } catch (IOException | NumberFormatException e) {
            // Exceptions from java.net, such as timeouts or unknown hosts, count as network
            // errors. Others, such as a file that cannot be opened or a total of "*" in
            // Content-Range (the cache needs the stream's size), count as file errors.
            if (e.getClass().getName().startsWith("java.net")) {
                onFinish(ERROR_NETWORK);
            } else {
                onFinish(ERROR_FILE);
            }
            Log.e(TAG, "下载失败", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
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
     * The state is stored before the callback so getStatus inside the callback returns the
     * outcome.
     */
    private void onFinish(int state) {
        mState = state;
        if (mCallback != null) {
            mCallback.onFinish(this);
        }
    }

    private void onConnected() {
        if (mCallback != null) {
            mCallback.onStart(this);
        }
    }

    public int getStatus() {
        return mState;
    }

    public int getTotal() {
        return mTotal;
    }

    public long getStart() {
        return mStart;
    }

    public long getEnd() {
        return mEnd;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * A read already blocked is not woken by this; the flag is seen after that read returns or
     * times out.
     */
    public void cancel() {
        this.isCanceled = true;
    }

    /**
     * Every method is called on the downloader thread, so implementations that touch other
     * threads' state must hand work over themselves.
     */
    public interface Callback {
        void onStart(CacheDownloader d);

        void onFinish(CacheDownloader d);

        void onCachedEnough(CacheDownloader d);
    }
}
