/*
 * Sends the app's HTTP requests through one shared Volley queue that init creates, so init has to
 * run before any request method is called. Each public method builds a Req, fills one body form on
 * it (a JSON object, form fields, or multipart fields plus a file) and passes it to send, which
 * turns caching off and sets the timeout and retry count. On a network thread Req turns the reply
 * into a JSONObject or raw text, and turns a 4xx JSON reply that carries a message into a
 * ProtocolError. On the main thread the request's ErrorHandler sees any error first, and then the
 * Callback or the PostCommentResponseListener gets the result. sCommonHeaders is shared by all
 * requests and copied into each one.
 */
package com.norroro.network.volley;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brarerio.ghostworld.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front of the app's HTTP calls over one Volley queue. Every request carries
 * sCommonHeaders; replies arrive on the main thread. JSON forms answer a Callback, the form POST
 * of the legacy API answers a PostCommentResponseListener with the raw text.
 */
public final class Network {
    /**
     * Encodes JSON bodies and multipart text, and decodes replies when the reply's charset name is
     * not supported.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Timeout for each attempt. The backoff multiplier of 1f in send keeps a retried GET at the
     * same 15000 ms, so it can take about 30 s in all.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * The application context once init has run, and null before that, in which case getToken
     * answers "".
     */
    public static Context sContext;
    /** Started by ErrorHandler when the server rejects the login (AuthFailureError). */
    public static Intent sDefaultIntent;
    /** Sent as headers on every request; read on the network threads. */
    public static final Map<String, String> sCommonHeaders = new ConcurrentHashMap<>();

    /**
     * Stays null until init runs; send adds to it without checking.
     */
    private static RequestQueue sQueue;

    /**
     * A 4xx reply whose JSON body carries a "message" is the server refusing the request: it
     * becomes a ProtocolError with that message.
     */
    private static final Filter<JSONObject> PROTOCOL_FILTER = new Filter<JSONObject>() {
        @Override
        public Response<JSONObject> filter(JSONObject body, NetworkResponse response) {
            // optString answers "" when the key is absent, so {"code":1} gives a success and
            // parseNetworkError keeps the original error, while {"message":"x"} gives a
            // ProtocolError whose getMessage is "x".
            String msg = body.optString("message");
            if (msg.length() != 0)
                return Response.error(new ProtocolError(response, msg));
            // Callers only check isSuccess, so the body and the null cache entry here are never
            // used.
            return Response.success(body, null);
        }
    };

    /**
     * Only static members, so it is never instantiated.
     */
    private Network() {
    }

    public static void init(Context context) {
        // Holds the application context rather than a possibly short-lived activity, and falls
        // back to the given context only when that comes back null.
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        // Built by hand: Volley.newRequestQueue also names the Apache HttpClient stack, which
        // current platforms lack. Nothing is cached (every request has setShouldCache(false)).
        sQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // Starts the queue's dispatcher threads; requests added before this would not run.
        sQueue.start();
    }

    /**
     * The login token stored by the login code, "" when logged out.
     */
    public static String getToken() {
        // Guards calls made before init.
        if (sContext == null)
            return "";
        return sContext.getSharedPreferences(Constants.SYSTEM_SP, Context.MODE_PRIVATE)
                .getString(Constants.SP_TOKEN, "");
    }

    /**
     * Plain GET whose errors go to an ErrorHandler built with silent set to false; requestSilently
     * differs only in passing true.
     */
    public static void request(String url, Callback cb) {
        send(new Req(Request.Method.GET, url, false, cb, null));
    }

    public static void requestSilently(String url, Callback cb) {
        send(new Req(Request.Method.GET, url, true, cb, null));
    }

    public static void post(String url, JSONObject body, Callback cb) {
        // mJson is set after construction but before send, because getBody only reads it later on
        // a network thread.
        Req r = new Req(Request.Method.POST, url, false, cb, null);
        r.mJson = body;
        send(r);
    }

    public static void postSilently(String url, JSONObject body, Callback cb) {
        Req r = new Req(Request.Method.POST, url, true, cb, null);
        r.mJson = body;
        send(r);
    }

    /**
     * A null body sends no body.
     */
    public static void put(String url, JSONObject body, Callback cb) {
        // With a null body, getBody falls back to Volley's form encoding of getParams, which is
        // null here, so the request is sent without a body.
        Req r = new Req(Request.Method.PUT, url, false, cb, null);
        r.mJson = body;
        send(r);
    }

    /**
     * multipart/form-data: the fields in the map's order, then the file when there is one.
     */
    public static void postPhoto(String url, Map<String, String> params, String fileField,
                                 File file, Callback cb) {
        // A null file gives a null file name, and the body then holds only the fields and the
        // closing boundary.
        send(multipart(url, false, params, fileField, file, file == null ? null : file.getName(), cb));
    }

    public static void postPhotoSilently(String url, Map<String, String> params, String fileField,
                                         File file, String fileName, Callback cb) {
        // A non-null fileName replaces the file's own name in the part's filename.
        send(multipart(url, true, params, fileField, file, fileName, cb));
    }

    /**
     * Form-urlencoded POST to the legacy API; the listener gets the raw reply. Errors are only
     * logged here, the listener shows them.
     */
    public static void postNewComment(Context context, String url, Map<String, String> params,
                                      PostCommentResponseListener listener) {
        // Always silent and with no Callback; the listener decides both how the reply is parsed
        // and how it is delivered.
        Req r = new Req(Request.Method.POST, url, true, null, listener);
        r.mParams = params;
        // Runs on the caller's thread before queuing, so it always comes before requestCompleted
        // or requestEndedWithError.
        listener.requestStarted();
        send(r);
    }

    public interface PostCommentResponseListener {
        void requestStarted();

        void requestCompleted(String response);

        void requestEndedWithError(VolleyError error);
    }

    private static Req multipart(String url, boolean silent, Map<String, String> params,
                                 String fileField, File file, String fileName, Callback cb) {
        Req r = new Req(Request.Method.POST, url, silent, cb, null);
        r.mParams = params;
        // A random UUID with its dashes removed gives 32 hex digits after "----", e.g. "----"
        // followed by "123e4567e89b12d3…", which makes a clash with field or file content
        // unlikely.
        r.mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
        r.mFileField = fileField;
        r.mFile = file;
        r.mFileName = fileName;
        return r;
    }

    private static void send(Req r) {
        // The queue was built with NoCache; turning caching off per request as well keeps Volley
        // from consulting that cache.
        r.setShouldCache(false);
        // Only reads are retried: a repeated POST could spend coins twice.
        r.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS,
                r.getMethod() == Request.Method.GET ? 1 : 0, 1f));
        sQueue.add(r);
    }

    private static String textOf(NetworkResponse response) {
        try {
            // Uses the charset in Content-Type and defaults to UTF-8, so "text/plain; charset=GBK"
            // decodes as GBK.
            return new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Reached when the header names a charset the platform does not support.
            return new String(response.data, UTF8);
        }
    }

    /**
     * The body as a JSON object ({} when empty), or null when it is not one.
     */
    private static JSONObject parseJson(NetworkResponse response) {
        String text = textOf(response);
        try {
            // A body of only whitespace counts as {}; an array such as "[1]" or any other
            // non-object throws and ends up as null.
            return text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, String> headersOf(NetworkResponse response) {
        // Case-insensitive keys, so callers find "Content-Type" whatever case the server used;
        // null headers give an empty map.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (response.headers != null)
            headers.putAll(response.headers);
        return headers;
    }

    /**
     * Every form of request: a JSON reply for a Callback, or text for a listener. The body is a
     * JSON object (mJson), multipart fields (mBoundary set) or form fields (mParams).
     */
    private static final class Req extends Request<Object> {
        private final Callback mCallback;
        private final PostCommentResponseListener mListener;
        /**
         * One per request, given the silent flag and the URL; deliverError calls it before any
         * other error delivery.
         */
        private final ErrorHandler mErrorHandler;
        /**
         * Written in parseNetworkResponse on a network thread and read in deliverResponse on the
         * main thread.
         */
        private Map<String, String> mHeaders;
        /**
         * Package-private body inputs that the factory methods set before send; mBoundary decides
         * whether the request is multipart.
         */
        JSONObject mJson;
        Map<String, String> mParams;
        String mBoundary;
        String mFileField;
        File mFile;
        String mFileName;

        Req(int method, String url, boolean silent, Callback cb,
            PostCommentResponseListener listener) {
            // The error listener is null because deliverError is overridden and routes errors
            // itself.
            super(method, url, null);
            mCallback = cb;
            mListener = listener;
            mErrorHandler = new ErrorHandler(silent);
            mErrorHandler.setUrl(url);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A copy, so header changes made while this request runs do not alter the map Volley
            // reads.
            return new HashMap<>(sCommonHeaders);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Volley's default getBody form-encodes this for postNewComment, and multipartBody
            // reads it directly.
            return mParams;
        }

        @Override
        public String getBodyContentType() {
            // Multipart wins over JSON; otherwise Volley's default form-urlencoded type applies.
            if (mBoundary != null)
                return "multipart/form-data; boundary=" + mBoundary;
            if (mJson != null)
                return "application/json; charset=utf-8";
            return super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            if (mBoundary != null)
                return multipartBody();
            if (mJson != null)
                return mJson.toString().getBytes(UTF8);
            return super.getBody();
        }

        /**
         * Builds, in memory: one part per field, "--B\r\nContent-Disposition: form-data;
         * name=\"k\"\r\n\r\nv\r\n", then the file part, then "--B--\r\n". The whole file is held
         * in the array.
         */
        private byte[] multipartBody() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (mParams != null) {
                    for (Map.Entry<String, String> e : mParams.entrySet()) {
                        // A null value is sent as an empty field instead of the text "null".
                        String value = e.getValue() == null ? "" : e.getValue();
                        write(out, "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\""
                                + e.getKey() + "\"\r\n\r\n" + value + "\r\n");
                    }
                }
                if (mFile != null) {
                    String name = mFileName != null ? mFileName : mFile.getName();
                    // The type is guessed from the name, so "a.jpg" gives image/jpeg, and an
                    // unknown extension falls back to application/octet-stream.
                    String type = URLConnection.guessContentTypeFromName(name);
                    write(out, "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\""
                            + mFileField + "\"; filename=\"" + name + "\"\r\nContent-Type: "
                            + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
                    InputStream in = new FileInputStream(mFile);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        // read returns -1 at end of stream, which stops the loop.
                        while ((n = in.read(buf)) > 0)
                            out.write(buf, 0, n);
                    } finally {
                        // Closes the stream even when a read fails midway.
                        in.close();
                    }
                    write(out, "\r\n");
                }
                // The closing delimiter ends the body even when there are no fields and no file.
                write(out, "--" + mBoundary + "--\r\n");
            } catch (IOException e) {
                // Volley turns this into an error delivered to the callback.
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }

        private static void write(ByteArrayOutputStream out, String s) {
            // UTF-8 bytes, so non-ASCII field names, values and file names go out as UTF-8.
            byte[] b = s.getBytes(UTF8);
            out.write(b, 0, b.length);
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            mHeaders = headersOf(response);
            // The listener form skips JSON parsing and gets the decoded text as it is.
            if (mListener != null) {
                return Response.<Object>success(textOf(response), null);
            }
            JSONObject json = parseJson(response);
            // A 2xx reply that is not a JSON object becomes a ParseError and goes through
            // deliverError.
            if (json == null)
                return Response.error(new ParseError(response));
            return Response.<Object>success(json, null);
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError error) {
            NetworkResponse r = error.networkResponse;
            // Applies only to Callback requests with a 4xx reply that is not an AuthFailureError.
            // For example, 400 with {"message":"m"} becomes a ProtocolError, while 404 with an
            // HTML body or any 5xx stays as it was.
            if (mCallback != null && r != null && r.statusCode >= 400 && r.statusCode < 500
                    && !(error instanceof AuthFailureError)) {
                JSONObject body = parseJson(r);
                if (body != null) {
                    Response<JSONObject> filtered = PROTOCOL_FILTER.filter(body, r);
                    if (!filtered.isSuccess())
                        return filtered.error;
                }
            }
            return error;
        }

        @Override
        protected void deliverResponse(Object response) {
            // The listener form always carries a String and the Callback form a JSONObject,
            // matching what parseNetworkResponse produced.
            if (mListener != null)
                mListener.requestCompleted((String) response);
            else
                mCallback.onResponse((JSONObject) response, mHeaders, null);
        }

        @Override
        public void deliverError(VolleyError error) {
            // The ErrorHandler runs first, for both forms of request.
            mErrorHandler.onErrorResponse(error);
            if (mListener != null) {
                mListener.requestEndedWithError(error);
            } else {
                NetworkResponse r = error.networkResponse;
                // With no response (timeout, no connection) the Callback gets null body and null
                // headers; otherwise it gets the error body, which is null when that body is not a
                // JSON object.
                mCallback.onResponse(r == null ? null : parseJson(r),
                        r == null ? null : headersOf(r), error);
            }
        }
    }
}
