/*
 * Stand-in of Fast Android Networking's listener (com.androidnetworking is not served): the HTTP response with its parsed body.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseAndParsedRequestListener<T> {
    void onResponse(Response okHttpResponse, T response);

    void onError(ANError anError);
}
