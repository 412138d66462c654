/*
 * Turns a Volley failure into a short user message chosen by the error's subtype, then always logs
 * the error. The message goes through the shared sToaster if one is installed, otherwise through a
 * plain Toast on Network.sContext. Silent mode suppresses only the message, not the log. An
 * authorization failure also starts Network.sDefaultIntent when it is set. Error types not matched
 * below get no message, only the log entry.
 */
package com.norroro.network.volley;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ErrorHandler implements Response.ErrorListener {
    private static final String TAG = ErrorHandler.class.getSimpleName();
    private boolean mSilently;
    private String mUrl;
    static public Toaster sToaster = null;

    public ErrorHandler() {
    }

    public ErrorHandler(boolean slient) {
        mSilently = slient;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The log text is the error's own message unless setUrl supplied a URL, in which case it
        // is "FAIL URL:" plus that URL.
        String s;
        if (mUrl == null)
            s = error.getMessage();
        else
            s = "FAIL URL:" + mUrl;
        // NoConnectionError is a NetworkError subclass in Volley, so it must be tested before
        // NetworkError or it would get the generic message.
        if (error instanceof NoConnectionError) {
            toast("网络连接失败！");
        } else if (error instanceof TimeoutError) {
            toast("网络连接超时！");
        } else if (error instanceof NetworkError) {
            toast("网络连接错误！");
        } else if (error instanceof ServerError) {
            toast("服务器错误，请稍后再试");
        } else if (error instanceof AuthFailureError) {
            toast("登录授权失效，请重新登录");
            if (Network.sDefaultIntent != null)
                Network.sContext.startActivity(Network.sDefaultIntent);
        } else if (error instanceof ParseError) {
            toast("数据解析错误！");
        } else if (error instanceof ProtocolError) {
            // ProtocolError carries its own text in msg, which is shown as is.
            toast(((ProtocolError) error).msg);
        }
        Log.e(TAG, s, error);
    }

    private void toast(String s) {
        if (!mSilently) {
            if (sToaster == null)
                Toast.makeText(Network.sContext, s, Toast.LENGTH_SHORT).show();
            else
                sToaster.toast(s);
        }
    }

    public interface Toaster {
        void toast(String s);
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }
}
