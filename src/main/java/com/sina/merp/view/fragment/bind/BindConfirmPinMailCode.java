/*
 * Sends the mail verification code together with the access token to the server, and routes the
 * reply either to a Callback or to ViewHandler messages that show text to the user.
 * sendMailPinConfirm must be called first because it stores the code and callback that the
 * asynchronous reply handler reads. A token-expired reply sets isExpired, so the next send first
 * fetches a fresh token from VDunAuthSession and then retries the check. A null token takes the
 * same refresh path. Every error message is sent as ViewHandler.MAIL_MESSAGE_VIEW with the text
 * under the bundle key "msg".
 */
package com.sina.merp.view.fragment.bind;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.sina.merp.utils.CommonUtils;
import com.sina.merp.view.handler.ViewHandler;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 得到邮箱验证码，请求服务端，验证code
 */
public class BindConfirmPinMailCode {
    private Context context;
    /**
     * This is replaced with the session's new token after each successful refresh in
     * requestGetTokenAndSend, so later checks use the new one.
     */
    private String token;
    private String phone;
    private String code;
    
    public BindConfirmPinMailCode(Context ctx, String token, String phone) {
    	this.context = ctx;
    	this.token = token;
    	this.phone = phone;
    }
    
    private Callback callback;
    /**
     * On status 0 callCheckStatic receives the token the check used, and on status 10701
     * callRestart is invoked before the message is shown.
     */
    public static abstract class Callback {
        public abstract void callCheckStatic(String token);
        public abstract void callRestart(); // 错误导致重启
        public abstract void callSetStatic(String token);
    }

    /**
     * This is set true by replies 10801, 10901 and 10802 and cleared by status 0; while it is
     * true, each send refreshes the token before checking.
     */
    private boolean isExpired = false;
    
    /**
     * Stores the code and callback for use by the asynchronous reply.
     */
    public void sendMailPinConfirm(String code, Callback callback) {
        this.callback = callback;
        this.code = code;
        if (isExpired) {
            requestGetTokenAndSend();
        } else {
            requestCheckPinMailCode();
        }
    }

    private void requestCheckPinMailCode() {
        
        // A null token is refreshed first, and the refresh's success handler calls back into this
        // method with the new token.
        if (this.token == null) {
            requestGetTokenAndSend();
        } else {
            VDunAPI.getInstance(context).resetPinCheckMailPwd(phone, code, token, new ResponseHandler(context) {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The reply bytes are decoded with the platform default charset before
                        // JSON parsing.
                        String res = new String(responseBody);
                        try {
                            // The blocking overlay is hidden before parsing starts, so it goes
                            // away for every reply that reaches onSuccess, including malformed
                            // ones.
                            ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                            NetInfo info = NetInfo.create(new JSONObject(res));
                            if (info.status == 0) {
                                isExpired = false;
                                callback.callCheckStatic(token);
                            } else if (info.status == 10801 || info.status == 10901 || info.status == 10802) {
                                CommonUtils.saveIp("resetPinCheckMailPwd");
                                isExpired = true;
                                String err = "token过期，请杀掉进程重启再试";
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", err);
                                msg.setData(bundle);
                                msg.what = ViewHandler.MAIL_MESSAGE_VIEW;
                                ViewHandler.getInstance().sendMessage(msg);
                            } else if(info.status == 10701) {// 绑定超时
                                CommonUtils.saveIp("resetPinCheckMailPwd");
                                String err = "绑定超时，请重新开始";
                                callback.callRestart();
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", err);
                                msg.setData(bundle);
                                msg.what = ViewHandler.MAIL_MESSAGE_VIEW;
                                ViewHandler.getInstance().sendMessage(msg);
                            } else {
                                CommonUtils.saveIp("resetPinCheckMailPwd");
                                String err = info.msg;
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", err);
                                msg.setData(bundle);
                                msg.what = ViewHandler.MAIL_MESSAGE_VIEW;
                                ViewHandler.getInstance().sendMessage(msg);
                            }
                        } catch (Exception e) {
                            // A malformed reply is recorded and logged, and the user is shown an
                            // error message.
                            CommonUtils.saveIp("resetPinCheckMailPwd");
                            e.printStackTrace();
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", "服务器返回数据异常，请重试");
                            msg.setData(bundle);
                            msg.what = ViewHandler.MAIL_MESSAGE_VIEW;
                            ViewHandler.getInstance().sendMessage(msg);
                        }
                    }
                });
        }
    }
    
    /**
     * On success the new token replaces the old one and the check is retried. On failure the
     * attempt is recorded and the user is shown an error message.
     */
    private void requestGetTokenAndSend() {
        VDunAuthSession.getInstance(context).getAuthAccessToken(context, new VDunAuthSession.RefreshTokenHandler() {   
            public void onSuccess() {
                token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
                requestCheckPinMailCode();
            }
            
            public void onFailure() {
                CommonUtils.saveIp("getAuthAccessToken");
                // The overlay is hidden here because no check request follows a failed refresh.
                ViewHandler.getInstance().obtainMessage(ViewHandler.BLOCK_GONE).sendToTarget();
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("msg", "获取token失败，请重试");
                msg.setData(bundle);
                msg.what = ViewHandler.MAIL_MESSAGE_VIEW;
                ViewHandler.getInstance().sendMessage(msg);
            }
        });
    }
}
