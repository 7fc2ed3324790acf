/*
 * Runs the whole gateway login synchronously and records the results in the PortalSession
 * singleton, which also supplies the gateway address. The session receives the user right after
 * authentication, so a later failure logs out at the gateway and clears the session before
 * returning. On success the user, services, host bindings, policy and load list go to SPLibBridge.
 * As an AsyncTask, it runs login() off the main thread and hands the text to the listener, always
 * with a null SPAppInfo.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 登录网关：获取Portal（未给出时）→ 选择认证服务器 → 认证 → 获取用户数据（需要绑定时先绑定主机）
 * → 把会话交给底层库。login() 同步执行，返回空串表示成功，否则为错误信息；execute() 在后台执行并回调。
 */
public class SPLoginTask extends AsyncTask<Void, Void, String> {

    public interface OnLoginListener {
        void onLoginBusy(boolean busy);

        void onLoginFinish(String result, SPAppInfo appinfo);
    }

    private final Context mContext;
    private SPPortalInfo mPortal;
    private final String mEmark;
    private final String mAuthSvrName;
    private final String mUsername;
    private final String mPassword;
    private final SPLiteBundle mExtras;
    private final OnLoginListener mListener;

    public SPLoginTask(Context context, SPPortalInfo portal, String emark, String authSvrName, String username, String password,
                       SPLiteBundle extras, OnLoginListener listener) {
        // Keeps the application context when there is one, so the task holds no reference to a
        // calling Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPortal = portal;
        mEmark = (emark == null) ? "" : emark;
        // Nulls become empty values, and the server name is trimmed so that " vpn " matches a
        // server named "vpn".
        mAuthSvrName = (authSvrName == null) ? "" : authSvrName.trim();
        mUsername = (username == null) ? "" : username;
        mPassword = (password == null) ? "" : password;
        mExtras = (extras == null) ? new SPLiteBundle() : extras;
        mListener = listener;
    }

    /**
     * 按名字选认证服务器；名字为空或不在列表中时取列表第一项，列表为空时用默认的本地账户认证。
     */
    private SPAuthServerInfo chooseAuthServer() {
        if (mPortal != null) {
            // Example: with the list [A, B] and the name "C", A is chosen; an empty list gives a
            // new SPAuthServerInfo with its defaults.
            for (SPAuthServerInfo svr : mPortal.authList) {
                if (mAuthSvrName.equals(svr.name)) return svr;
            }
            if (!mPortal.authList.isEmpty()) return mPortal.authList.get(0);
        }
        return new SPAuthServerInfo();
    }

    public String login() {
        PortalSession session = PortalSession.instance(mContext);
        String host = PortalSession.vpnHost();
        int port = PortalSession.vpnPort();
        String sni = PortalSession.vpnSNI();

        if (mPortal == null) {
            GatewayRsp prsp = GatewayAgentAuth.getPortal(host, port, sni);
            if (prsp.errcode != 0) return errText(prsp);
            mPortal = prsp.getData();
            // Storing the fetched portal means a second login() on the same task does not fetch it
            // again.
            if (mPortal == null) mPortal = new SPPortalInfo();
        }
        SPAuthServerInfo authsvr = chooseAuthServer();

        GatewayRsp lrsp = GatewayAgentAuth.login(host, port, sni, mEmark, authsvr, mUsername, mPassword, 0, mExtras);
        if (lrsp.errcode != 0) return errText(lrsp);
        SPUserInfo user = lrsp.getData();
        // An errcode of 0 without user data still fails; with no message, the text reads
        // "登录失败(0)".
        if (user == null) return errText(lrsp);
        session.setLogin(user, authsvr, mUsername, mPassword, mExtras);

        GatewayRsp ursp = GatewayAgentAuth.getUserdata(host, port, sni, mExtras);
        // When binding is needed, a successful host bind is followed by a fresh user-data fetch.
        // If the bind fails, the first response is checked as it is.
        if (ursp.errcode == 0 && ursp.getData() != null && ((SPUserDataInfo) ursp.getData()).needsBind != 0) {
            if (GatewayAgentAuth.putHostbind(host, port, sni)) {
                ursp = GatewayAgentAuth.getUserdata(host, port, sni, mExtras);
            }
        }
        if (ursp.errcode != 0 || ursp.getData() == null) {
            String err = errText(ursp);
            // Undoes the login recorded above so that no half-finished session remains.
            GatewayAgentAuth.logout(host, port, sni, user.ticket, user.ticketstr);
            session.clear();
            return err;
        }
        SPUserDataInfo ud = ursp.getData();
        session.setUserdata(ud);

        Properties clogin = new Properties();
        clogin.setProperty("eid", String.valueOf(user.eid));
        clogin.setProperty("auth_type", String.valueOf(authsvr.sub_type));
        clogin.setProperty("username", user.username);
        clogin.setProperty("ticket", user.ticketstr);
        clogin.setProperty("login_json", session.makeLoginJSon());
        clogin.setProperty("smx_encrypt_algorithm", ud.smxEncryptAlgorithm);
        // Proxy services come first, then NC services.
        List<SPServiceInfo> services = new ArrayList<SPServiceInfo>(ud.proxySvcList);
        services.addAll(ud.ncSvcList);
        SPLibBridge.login(user.uid, clogin, services, ud.iphosts, ud.policy, ud.loads);
        // Bypass settings are applied after the native login.
        SPLibBridge.setBypass(PortalSession.bypassAddresses, PortalSession.bypassPkgNames);
        PLog.i("login ok, user=%s, uid=%d, services=%d", user.username, user.uid, services.size());
        return "";
    }

    private static String errText(GatewayRsp rsp) {
        // Example: an empty errmsg with errcode 5 gives "登录失败(5)".
        return TextUtils.isEmpty(rsp.errmsg) ? ("登录失败(" + rsp.errcode + ")") : rsp.errmsg;
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) mListener.onLoginBusy(true);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, so the blocking gateway calls stay off the main
        // thread.
        return login();
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener != null) mListener.onLoginFinish(result, null);
    }
}
