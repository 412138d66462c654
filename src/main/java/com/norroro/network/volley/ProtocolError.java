package com.norroro.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A request the server answered but refused, with the server's own message (e.g. "金币不足，请充值").
 */
public class ProtocolError extends VolleyError {
    public String msg;

    public ProtocolError(NetworkResponse response, String msg) {
        super(response);
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
