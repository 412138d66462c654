// Stand-in for OkGo (com.lzy.okgo.model.Response): the members this app calls.
package com.lzy.okgo.model;

/**
 * The outcome of one request: the converted body, or the failure (the error body may be null).
 */
public class Response<T> {
    private final T mBody;
    private final Throwable mException;

    public Response(T body, Throwable exception) {
        mBody = body;
        mException = exception;
    }

    public T body() {
        return mBody;
    }

    public Throwable getException() {
        return mException;
    }
}
