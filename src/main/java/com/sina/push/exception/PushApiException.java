/*
 * Wraps a server error response: the message carries errno and errmsg, and getErrMsg returns the
 * same ErrMsg object for callers to inspect.
 */
package com.sina.push.exception;

import com.sina.push.response.ErrMsg;

/**
 * 服务端接口返回了错误码
 */
public class PushApiException extends PushException {

    private final ErrMsg errMsg;

    public PushApiException(ErrMsg errMsg) {
        super("errno=" + errMsg.getErrno() + ", errmsg=" + errMsg.getErrmsg());
        this.errMsg = errMsg;
    }

    public ErrMsg getErrMsg() {
        return errMsg;
    }
}
