// Stand-in for the Alipay SDK's PayTask: a payment service stand-in that answers every order unpaid (resultStatus 4000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** No payment is ever made: payV2 answers "4000" (not paid), an empty result and a memo, as the caller reads them. */
public class PayTask {

    private static final String STATUS_NOT_PAID = "4000";

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", STATUS_NOT_PAID);
        result.put("result", "");
        result.put("memo", "订单未支付");
        return result;
    }
}
