/*
 * Uses the protected constructor, stores its own activity, then calls start(). This way frames can
 * only arrive after the field that handleDecode reads is set.
 */
package com.alletro.decode;

import com.google.zxing.Result;
import com.sina.merp.sub_activity.InvinceQrCodeActivity;

/**
 * 发票扫码界面（InvinceQrCodeActivity）的 CaptureActivityHandler
 */
public class InvinceCaptureActivityHandler extends CaptureActivityHandler {

    private final InvinceQrCodeActivity mActivity;

    public InvinceCaptureActivityHandler(InvinceQrCodeActivity activity) {
        mActivity = activity;
        start();
    }

    @Override
    protected void handleDecode(Result result) {
        mActivity.handleDecode(result);
    }
}
