/*
 * Contract for delivering a request's outcome: the JSON body and headers, or a Volley error.
 */
package com.norroro.network.volley;

import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public interface Callback {
    public void onResponse(JSONObject response, Map<String,String> headers
            , VolleyError error);
}
