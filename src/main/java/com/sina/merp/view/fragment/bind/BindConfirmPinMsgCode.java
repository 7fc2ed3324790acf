/*
 * Sends the SMS verification code and access token to the server and hands the "mail" value from a
 * successful reply to the Callback. sendPhonePinConfirm and resendPhonePinConfirm differ only in
 * the repeat flag passed to checkSmsCode. All errors are shown as toasts. A token-expired reply
 * sets isExpired, so the next send refreshes the token through VDunAuthSession before checking.
 */
package com.sina.merp.view.fragment.bind;

import android.content.Context;
import android.text.TextUtils;

import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 得到短信验证码，请求服务端，验证code
 */
public class BindConfirmPinMsgCode {
    private Context context;
    private String token;
    private String phone;
    private String code;
    
    public BindConfirmPinMsgCode(Context ctx, String token, String phone) {
        this.context = ctx;
        this.token = token;
        this.phone = phone;
    }
    
    private Callback callback;
    /**
     * call receives the token the check used and the reply's "mail" value, or null when the field
     * is absent; callRestart runs on status 10701.
     */
    public static abstract class Callback {
        public abstract void call(String tkn, String mailReg);
        public abstract void callRestart(); // 错误导致重启
    }
    
    /**
     * This is set by replies 10801, 10901 and 10802 and cleared by status 0, and it makes the next
     * doSend refresh the token first.
     */
    private boolean isExpired = false;
    
    public void sendPhonePinConfirm(String code, Callback callback) {
        doSend(code, callback, false);
    }
    
    public void resendPhonePinConfirm(String code, Callback callback) {
        doSend(code, callback, true);
    }
    
    /**
     * The code and callback are stored before the request because the asynchronous reply handler
     * reads them.
     */
    private void doSend(String code, Callback callback, boolean repeat) {
        this.callback = callback;
        this.code = code;
        if (isExpired) {
            requestGetTokenAndSend();
        } else {
            requestCheckSmsCode(repeat);
        }
    }
    
    private void requestCheckSmsCode(boolean repeat) {
        // The repeat flag is forwarded unchanged, so a resend reaches the server as a repeat
        // request.
        VDunAPI.getInstance(context).checkSmsCode(phone, code, token, repeat, new ResponseHandler(context){

            @Override
            public void onStart() {
                
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    NetInfo info = NetInfo.create(new JSONObject(res));
                    if (info.status == 0) {
                        isExpired = false;
                        // Status 0 with empty data only shows the server's msg; no callback runs,
                        // so the flow does not advance.
                        if (!TextUtils.isEmpty(info.data)) {
                            JSONObject jo = new JSONObject(info.data);
                            // optString with a null fallback means a reply without "mail" passes
                            // null to call instead of an empty string.
                            String mailReg = jo.optString("mail", null);
                            callback.call(token, mailReg);
                        } else {
                            //容错
                            ToastUtils.show(context, info.msg); 
                        }
                    } else if (info.status == 10801 || info.status == 10901 || info.status == 10802) {
                        isExpired = true;
                        String err = "token过期，请杀掉进程重启再试";
                        ToastUtils.show(context, err);
                    } else if(info.status == 10701) {// 绑定超时
                        String err = "绑定超时，请重新开始";
                        ToastUtils.show(context, err);
                        callback.callRestart();
                    } else {
                        String err = info.msg;
                        ToastUtils.show(context, err);
                    }
                } catch (Exception e) {
                    // A malformed reply is logged and reported with a toast, with no callback.
                    e.printStackTrace();
                    ToastUtils.show(context, "服务器返回数据异常，请重试");
                }
            }
        });
    }
    
    private void requestGetTokenAndSend() {
        // The retry after a token refresh always uses repeat=false. If the refresh fails,
        // VDunAuthSession has already shown the error.
        VDunAuthSession.getInstance(context).getAuthAccessToken(context, new VDunAuthSession.RefreshTokenHandler() {
            @Override
            public void onSuccess() {
                token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
                requestCheckSmsCode(false);
            }
            @Override
            public void onFailure() {
                
            }
        });
    }
}
