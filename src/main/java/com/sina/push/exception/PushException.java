/*
 * Checked exception base for the push SDK, holding a message and, optionally, the underlying
 * cause.
 */
package com.sina.push.exception;

/**
 * 推送SDK的受检异常：连接、收发或数据错误
 */
public class PushException extends Exception {

    public PushException(String message) {
        super(message);
    }

    public PushException(String message, Throwable cause) {
        super(message, cause);
    }
}
