// Stand-in for OkGo (com.lzy.okgo.OkGo): the members this app calls, over HttpURLConnection.
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

public class OkGo {
    /** Starts a multipart/form-data POST to url; nothing is sent until execute. */
    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
