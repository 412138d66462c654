// Stand-in for OkGo (com.lzy.okgo.request.PostRequest): a multipart POST over HttpURLConnection.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects text fields and files, then sends them as multipart/form-data on a background
 * thread. A 2xx reply goes to onSuccess, anything else (or no reply) to onError, both on the
 * main thread.
 */
public class PostRequest<T> {
    private static final String BOUNDARY = "----OkGoStandInBoundary7d4a1f";

    private final String mUrl;
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, List<File>> mFiles = new LinkedHashMap<>();

    public PostRequest(String url) {
        mUrl = url;
    }

    public PostRequest<T> params(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public PostRequest<T> addFileParams(String key, List<File> files) {
        if (!mFiles.containsKey(key)) {
            mFiles.put(key, new ArrayList<File>());
        }
        mFiles.get(key).addAll(files);
        return this;
    }

    /**
     * Unlike OkGo, which sends requests through an OkHttp client with finite connect and read
     * timeouts, this stub opens a bare HttpURLConnection on a new thread each time and sets no
     * timeout.
     */
    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                    try {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                        // The body is built first so it goes out with a Content-Length.
                        byte[] body = buildBody();
                        conn.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body);
                        }
                        int code = conn.getResponseCode();
                        ok = code >= 200 && code < 300;
                        String reply = read(ok ? conn.getInputStream() : conn.getErrorStream());
                        response = ok ? new Response<>(callback.convertResponse(reply), null)
                                : new Response<T>(null, new IOException("HTTP " + code + ": " + reply));
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    ok = false;
                    response = new Response<>(null, e);
                }
                final Response<T> result = response;
                final boolean success = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }
        }).start();
    }

    private byte[] buildBody() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, List<File>> e : mFiles.entrySet()) {
            for (File f : e.getValue()) {
                String type = URLConnection.guessContentTypeFromName(f.getName());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: "
                        + (type != null ? type : "application/octet-stream") + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            copy(in, buf);
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
    }
}
