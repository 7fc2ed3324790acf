/*
 * Submits the PIN code with the access token. On success it stores the PIN, bind info and a
 * decrypted seed locally, then calls checkAlive to record the clock offset before signalling the
 * caller. The order is resetPinCode reply, local storage, then requestCheckAlive; Callback.call is
 * invoked only from the checkAlive reply. Token-expired replies set isExpired, so the next
 * sendStaticConfirm refreshes the token through VDunAuthSession and then resends. Parsing errors
 * in any reply are only printed, with no toast and no callback.
 */
package com.sina.merp.view.fragment.bind;

import android.content.Context;
import android.text.TextUtils;

import com.sina.vdun.internal.bean.BindInfo;
import com.sina.vdun.internal.bean.NetInfo;
import com.sina.vdun.internal.bean.SeedInfo;
import com.sina.vdun.internal.net.ResponseHandler;
import com.sina.vdun.internal.net.VDunAPI;
import com.sina.vdun.internal.session.VDunAuthSession;
import com.sina.vdun.internal.utils.ToastUtils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 设置动态密码，得到code，请求绑定手机
 */
public class BindResetStaticCode {
    private Context context;
    private String token;
    private String phone;
    private String code;
    
    public BindResetStaticCode(Context ctx, String token, String phone) {
        this.context = ctx;
        this.token = token;
        this.phone = phone;
    }
    
    private Callback callback;
    public static abstract class Callback {
        public abstract void call();
        public abstract void callRestart(); // 错误导致重启
    }
    
    /**
     * This is set by replies 10801, 10901 and 10802 and cleared by status 0, and it makes the next
     * sendStaticConfirm refresh the token first.
     */
    private boolean isExpired = false;
    /**
     * The code and callback are stored before the request because the asynchronous reply handlers
     * read them.
     */
    public void sendStaticConfirm(String code, Callback callback) {
        this.callback = callback;
        this.code = code;
        if (isExpired) {
            requestGetTokenAndSend();
        } else {
            resetCheckStaticCode();
        }
    }
    
    private void resetCheckStaticCode() {
        VDunAPI.getInstance(context).resetPinCode(phone, code, token, new ResponseHandler(context){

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
                        if (!TextUtils.isEmpty(info.data)) {
                            //保存本地
                            BindInfo.keepPin(context, code);
                            
                            // The decoder is keyed with the current token, and fdata goes through
                            // getDecString and then getDesString, in that order, to yield the seed
                            // JSON.
                            NetSeedEncrypt dec = new NetSeedEncrypt(token);
                            JSONObject jo = new JSONObject(info.data);
                            String fdata = jo.getString("fdata");
                            long serverTime = jo.getLong("t");
                            // The server time t is in seconds and the local clock in milliseconds,
                            // so t is multiplied by 1000. With a local time of 10,005,000 ms and t
                            // = 10,000, the stored offset is 5,000 ms.
                            long timeOffset = System.currentTimeMillis() - serverTime * 1000;
                            SeedInfo.updateSeedTime(timeOffset, context);   //保存时间校正值到seed种子中
                            fdata = dec.getDecString(fdata);
                            String data = dec.getDesString(fdata);
                            // 如果有种子需要保存到本地
                            BindInfo bindinfo = BindInfo.sCreate(jo);
                            BindInfo.keepBindInfo(bindinfo, context); //保存绑定信息到本地
                            String vsn = jo.getString("vsn");
                            // The "vsn" field from the outer reply is added to the decrypted seed
                            // JSON before the SeedInfo is built.
                            SeedInfo seed = SeedInfo.create(new JSONObject(data).put("vsn", vsn));
                            SeedInfo.keepSeedInfo(seed, context);
                            // The liveness check runs only after the PIN, bind info and seed are
                            // all stored; its reply is what finally calls the callback.
                            requestCheckAlive();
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
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * This uses resetMePinCode instead of resetPinCode. Status 0 only clears isExpired: nothing is
     * stored and no callback runs.
     */
    private void resetMeCheckStaticCode() {
        VDunAPI.getInstance(context).resetMePinCode(phone, code, token, new ResponseHandler(context){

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
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * After a successful refresh the new token is used to resend resetPinCode; a failed refresh
     * does nothing here.
     */
    private void requestGetTokenAndSend() {
        VDunAuthSession.getInstance(context).getAuthAccessToken(context, new VDunAuthSession.RefreshTokenHandler() {   
            public void onSuccess() {
                token = VDunAuthSession.getInstance(context).getAccessToken().getAccessToken();
                resetCheckStaticCode();
            }
            
            public void onFailure() {
                
            }
        });
    }
    
    private void requestCheckAlive() {
        VDunAPI.getInstance(context).checkAlive("", new ResponseHandler(context) {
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
                         if (!TextUtils.isEmpty(info.data)) {
                             JSONObject jsonobj = new JSONObject(info.data);
                             // The field here is "time", also in seconds, and the same
                             // local-minus-server formula overwrites the offset saved from t.
                             long serverTime = jsonobj.getLong("time");
                             long timeGap = System.currentTimeMillis() - serverTime * 1000; 
                             SeedInfo.updateSeedTime(timeGap, context);  //保存时间校正值
                             // The caller is told the binding finished only after the fresh offset
                             // has been saved.
                             callback.call();
                         }  else {
                             ToastUtils.show(context, info.msg);
                         }
                    } else {
                        ToastUtils.show(context, info.msg);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }   
}
