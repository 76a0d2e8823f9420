package com.talsario.sdk;

/**
 * 日志消费者，提供了通过回调函数来操作日志信息的功能
 */
public final class LogConsumer {

    /**
     * This field is static, so every instance shares one callback and the last one set wins.
     */
    private static CallBack callBack;

    /**
     * 设置回调函数。
     *
     * @param cbFun 回调函数
     * @return LogConsumer
     */
    public LogConsumer setCallBackFunction(CallBack cbFun) {
        callBack = cbFun;
        return this;
    }


    /**
     * 各种类型的日志，传入回调函数
     *
     * @param msg 各类操作消息
     */
    void log(String msg) {
        // With no callback set, messages are silently dropped.
        if (callBack != null) {
            callBack.log(msg);
        }
    }

    /**
     * 日志回调函数接口
     */
    public interface CallBack {

        /**
         * 传入回调处理函数
         *
         * @param msg 各类操作消息
         */
        void log(String msg);
    }
}
