/*
 * Stand-in of Fast Android Networking (com.androidnetworking), which no registry serves: just the calls this app
 * makes, doing real HTTP with OkHttp and parsing with a plain Gson.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }
}
