// Stand-in for OkGo (com.lzy.okgo.callback.Callback): the members this app calls.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

/**
 * Receives the outcome of a request on the main thread.
 */
public interface Callback<T> {
    /** Turns the reply body into the value handed to onSuccess. */
    T convertResponse(String body) throws Exception;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
