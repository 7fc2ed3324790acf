/*
 * Receives the outcome of an image decode: either a zxing result or a failure type with a reason.
 */
package com.alletro.decode;

import com.google.zxing.Result;

/**
 * 图片二维码解析的回调，在解析线程上调用
 */
public interface DecodeImageCallback {

    void decodeSucceed(Result result);

    void decodeFail(int type, String reason);
}
