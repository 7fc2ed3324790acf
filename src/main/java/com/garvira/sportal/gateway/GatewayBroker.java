/*
 * Sends one gateway request and turns its JSON answer into a GatewayRsp. request fills in a
 * request id and a default host, port and SNI, and builds the request JSON once. It then makes up
 * to three round trips through GatewayBrokerConn.pingPongMsg, stopping at the first answer whose
 * errcode is not -1. The id counter is static and shared by every caller of this class.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 网关客户端
 *
 */
public class GatewayBroker {

    /**
     * Shared across threads; incrementAndGet returns the new value, so the first id handed out is
     * 2, while 0 means not yet assigned.
     */
    private static final AtomicLong REQ_SEED = new AtomicLong(1);

    //
    // 网关消息ID
    //
    public static final String SP_MSG_VPN_SAC_GET_PORTAL = "sac_get_portal";
    /**
     * These ids are passed on as msgid, which GatewayBrokerConn writes in front of the JSON body,
     * joined by a comma, in each frame.
     */
    public static final String SP_MSG_VPN_SAC_QRCODE_GET = "sac_qrcode_get";
    public static final String SP_MSG_VPN_SAC_QRCODE_CHECK = "sac_qrcode_check";
    public static final String SP_MSG_VPN_SAC_CODE_SEND = "sac_code_send";
    public static final String SP_MSG_VPN_SAC_CODE_VERIFY = "sac_code_verify";
    public static final String SP_MSG_VPN_SAC_AUTH = "sac_auth";
    public static final String SP_MSG_VPN_SAC_GET_USERDATA = "sac_get_userdata";

    public static final String SP_MSG_VPN_SAC_LOGOUT = "sac_logout";
    public static final String SP_MSG_VPN_SAC_HEARTBEAT = "sac_heartbeat";
    public static final String SP_MSG_VPN_SAC_BIND_HOST = "sac_bind_host";
    public static final String SP_MSG_VPN_SAC_PASSWORD_SET = "sac_password_set";
    public static final String SP_MSG_VPN_SAC_AUTH_SUB = "sac_auth_sub";
    public static final String SP_MSG_VPN_SAC_AUTH_KICK = "sac_auth_kick";

    public static final String SP_MSG_VPN_CERT_APPLY = "cert_apply";
    public static final String SP_MSG_VPN_CERT_STATE = "cert_state";
    public static final String SP_MSG_VPN_CERT_DOWNLOAD = "cert_download";

    public static final String SP_MSG_VPN_SECID_LOGIN = "secid_login";
    public static final String SP_MSG_VPN_SECID_LOGOUT = "secid_logout";
    public static final String SP_MSG_VPN_SECID_RESET_PASSW = "secid_reset_password";
    public static final String SP_MSG_VPN_SECID_REFRESH_TOKEN = "secid_refresh_token";
    public static final String SP_MSG_VPN_SECID_GET_UDATA = "secid_get_userdata";
    public static final String SP_MSG_VPN_TOKEN_LOGIN = "sectoken_login";
    public static final String SP_MSG_VPN_SECID_GET_APPINFO = "secid_get_appinfo";
    public static final String SP_MSG_VPN_SECID_AUTH_APP = "secid_auth_app";

    public static final String SP_MSG_VPN_SECID_BAK_UPLOAD = "secid_backup_upload";
    public static final String SP_MSG_VPN_SECID_BAK_DOWNLOAD = "secid_backup_download";
    public static final String SP_MSG_VPN_APP_LIST = "app_list";
    public static final String SP_MSG_VPN_APP_COMMENT = "app_comment";

    public static final String SP_MSG_VPN_PRD_DATA = "tunnel_data";
    public static final String SP_MSG_VPN_PRD_NC_AUTH = "auth_nc";
    public static final String SP_MSG_VPN_PRD_PROXY_AUTH = "auth_proxy";



    /**
     * 发送信息
     */
    public static GatewayRsp request(
            final GatewayReq req,
            final String vpn_host,
            final int vpn_port)
    {
        // Uses the host as SNI; an empty host still falls back to the session host in the
        // overload, and the SNI then follows it.
        return request(req, vpn_host, vpn_port, vpn_host);
    }
    public static GatewayRsp request(
            final GatewayReq req,
            String vpn_host,
            int vpn_port,
            String vpn_sni)
    {
        SPNetUtil.networkOnMainThread();
        // An id set by the caller is kept, so reusing a request reuses its id; only a zero id
        // draws a fresh one.
        if(0 == req.reqid) {
            req.reqid = REQ_SEED.incrementAndGet();
        }
        GatewayRsp rsp = null;
        // Host and port are replaced together: an empty host or a port below 1 makes both come
        // from PortalSession, even if only one of them was bad.
        if(TextUtils.isEmpty(vpn_host) || (vpn_port < 1))
        {
            vpn_host = PortalSession.vpnHost();
            vpn_port = PortalSession.vpnPort();
        }
        // Runs after the fallback, so with both SNI and host empty, the SNI becomes the session
        // host.
        if(TextUtils.isEmpty(vpn_sni))
        {
            vpn_sni = vpn_host;
        }
        PLog.v(String.format(Locale.ENGLISH, "GatewayReq, dst=%s:%d, msgid=%s", vpn_host, vpn_port, req.msgid));
        // Built once outside the loop, so every retry sends the same bytes.
        String reqjson = req.makeJSONString(vpn_host, vpn_port, vpn_sni);
        // Each attempt opens and closes its own connection inside pingPongMsg.
        for (int i = 0; i < 3; i++)
        {
            String rspjson = GatewayBrokerConn.pingPongMsg(req.msgid, reqjson);
            PLog.v("gateway request[%d][%s] %s", i + 1, req.msgid, rspjson);
            try {
                JSONTokener tokener = new JSONTokener(rspjson);
                JSONObject json = (JSONObject) tokener.nextValue();
                // A missing errcode, an errcode of -1 (which sendAndRecv uses for read and write
                // failures), or a body that is not a JSON object counts as a failed attempt and
                // leads to another try.
                int errcode = json.optInt("errcode", -1);
                if ((-1 != errcode)) {
                    rsp = new GatewayRsp(req.reqid);
                    rsp.reqid = req.reqid;
                    rsp.errcode = errcode;
                    rsp.errmsg = json.optString("errmsg", "");
                    // A non-zero gateway code still ends the loop; an empty errmsg is replaced by
                    // the local text for that code.
                    if (TextUtils.isEmpty(rsp.errmsg)) {
                        rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
                    }
                    // Null when the answer has no data object, which callers such as
                    // GatewayBrokerSAC check before parsing.
                    rsp.json = json.optJSONObject("data");
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only after three failed attempts, so callers always get a non-null result
        // carrying a fixed error code and message.
        if(null == rsp)
        {
            rsp = new GatewayRsp(req.reqid);
            rsp.errcode = 268435455;
            rsp.errmsg = "打开连接失败";
        }
        return rsp;
    }

}
