/*
 * Stand-in of Fast Android Networking's request (com.androidnetworking is not served): sends the request with OkHttp,
 * parses the body with a plain Gson and delivers the result on the main looper.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    /**
     * In the library, a status of 400 or more is delivered to onError with that code. Here every
     * answer's body is parsed and passed to onResponse.
     */
    public <T> void getAsOkHttpResponseAndParsed(final TypeToken<T> typeToken, final OkHttpResponseAndParsedRequestListener<? super T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(0, "connectionError", e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    T parsed = new Gson().fromJson(response.body().string(), typeToken.getType());
                    main.post(() -> listener.onResponse(response, parsed));
                } catch (Exception e) {
                    main.post(() -> listener.onError(new ANError(response.code(), "parseError", e)));
                } finally {
                    response.close();
                }
            }
        });
    }

    public static class Builder {
        private final String method;
        private final HttpUrl.Builder url;

        public Builder(String method, String url) {
            this.method = method;
            this.url = HttpUrl.get(url).newBuilder();
        }

        public Builder addQueryParameter(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    url.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        /**
         * The tag and the priority are ignored here, unlike the library, which uses them for
         * cancelling and ordering requests.
         */
        public Builder setTag(Object tag) {
            return this;
        }

        public Builder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            RequestBody body = "POST".equals(method) ? RequestBody.create(null, new byte[0]) : null;
            return new ANRequest(new Request.Builder().url(url.build()).method(method, body).build());
        }
    }
}
