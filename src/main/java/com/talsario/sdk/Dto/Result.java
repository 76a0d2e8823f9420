/*
 * Carries a tracking call's outcome back to the caller: a success flag plus a message.
 */
package com.talsario.sdk.Dto;

import com.talsario.sdk.constant.Code;

/**
 * 埋点入列的结果
 */
public class Result {
    private boolean success;
    private String message;

    public Result() {
    }

    /**
     * The message is copied from the code, while the caller picks success on its own.
     */
    public Result(boolean success, Code code) {
        this.success = success;
        this.message = code.getMessage();
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
