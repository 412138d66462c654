/*
 * Hook for turning a parsed body into a Volley response.
 */
package com.norroro.network.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public interface Filter<T> {
    Response<T> filter(T jsonObject, NetworkResponse response);
}
