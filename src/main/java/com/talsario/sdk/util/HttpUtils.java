/*
 * Sends JSON POST and GET requests through OkHttp and turns each reply into a Response of status
 * code and body text. Both public methods build a request and hand it to execute. That method
 * applies per-call timeouts and headers, runs the call synchronously and reads the whole body
 * before the OkHttp response is closed.
 */
package com.talsario.sdk.util;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 基于okHttpClient的http请求
 */
public class HttpUtils {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();

    public Response postJson(String url, String body, int connectTimeoutMs, int readTimeoutMs, Map<String, String> headers) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(JSON, body)), connectTimeoutMs, readTimeoutMs, headers);
    }

    public Response getJson(String url, int connectTimeoutMs, int readTimeoutMs, Map<String, String> headers) throws IOException {
        return execute(new Request.Builder().url(url).get(), connectTimeoutMs, readTimeoutMs, headers);
    }

    private Response execute(Request.Builder request, int connectTimeoutMs, int readTimeoutMs, Map<String, String> headers) throws IOException {
        // newBuilder derives a client that shares the base client's connection pool and
        // dispatcher, so per-call timeouts do not cost a new pool.
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
        if (headers != null) {
            request.headers(Headers.of(headers));
        }
        // Non-2xx statuses are returned, not thrown; only transport failures and timeouts surface
        // as IOException.
        try (okhttp3.Response response = timed.newCall(request.build()).execute()) {
            return new Response(response.code(), response.body() == null ? null : response.body().string());
        }
    }
}
