// Stand-in for OkGo (com.lzy.okgo.callback.StringCallback): the members this app calls.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

/**
 * A callback whose value is the reply body as text.
 */
public abstract class StringCallback implements Callback<String> {
    @Override
    public String convertResponse(String body) {
        return body;
    }

    @Override
    public void onError(Response<String> response) {
        Log.w("OkGo", "request failed", response.getException());
    }
}
