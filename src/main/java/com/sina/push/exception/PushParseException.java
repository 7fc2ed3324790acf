/*
 * Subtype of PushException, so code that catches PushException also catches parse failures.
 */
package com.sina.push.exception;

/**
 * 二进制包或JSON数据解析失败
 */
public class PushParseException extends PushException {

    public PushParseException(String message) {
        super(message);
    }
}
