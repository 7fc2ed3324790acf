/*
 * Holds an error number and message as strings, both null until set, with no parsing or checks.
 */
package com.sina.push.response;

/**
 * 接口错误信息
 */
public class ErrMsg {

    private String errno;
    private String errmsg;

    public String getErrno() {
        return errno;
    }

    public void setErrno(String errno) {
        this.errno = errno;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
