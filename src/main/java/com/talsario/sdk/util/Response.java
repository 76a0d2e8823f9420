/*
 * Immutable pair of HTTP status and body text; the body is null when OkHttp reports none.
 */
package com.talsario.sdk.util;

/**
 * http响应：响应码和响应体
 */
public class Response {
    private final int code;
    private final String msg;

    public Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
