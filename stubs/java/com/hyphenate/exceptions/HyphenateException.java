// Stand-in for the Hyphenate (Easemob) chat SDK: the checked exception of its blocking calls.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    private int errorCode = -1;

    public HyphenateException() {
    }

    public HyphenateException(String message) {
        super(message);
    }

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
