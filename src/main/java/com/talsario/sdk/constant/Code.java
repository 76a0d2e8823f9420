/*
 * Lists SDK result codes, each carrying a Chinese message that is stored by the constructor and
 * returned by getMessage.
 */
package com.talsario.sdk.constant;

public enum Code {
    SUCCESS("埋点正常入列"),
    FAILURE("埋点入列失败"),
    PARAM_ERROR("参数有误"),
    INIT_ERROR("初始化失败"),
    NETWORK_ERROR("网络异常"),
    CLOSE_TOUCH("埋点采集已关闭");
    private String message;

    Code(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
