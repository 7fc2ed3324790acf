/*
 * Keeps the signed-in identity user in static state and turns each identity operation into a
 * gateway request built from that state. Login, token refresh and logout change the shared user
 * record and save it, encrypted, to a local file; the other calls read its host, port and tokens.
 * The app-info, app-auth, backup and password-reset calls retry once after refreshToken when the
 * error code's low 16 bits are 0x0404. TOTP generation, bind-data encryption and backup encryption
 * or decryption run native commands that write a JSON reply into a fixed byte buffer.
 */
package com.garvira.sportal.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 统一身份认证
 * 基础消息类型：
 * 1. 用户登录：secid_login
 * 2. 令牌刷新：secid_refresh_token
 * 3. 用户注销：secid_logout
 * 4. 用户信息：secid_get_userdata
 * 5. 应用信息：secid_get_appinfo
 * 6. 应用授权：secid_auth_app
 * 7. 备份列表：secid_backup_upload
 * 8. 获取备份：secid_backup_download
 * 9. 重置密码：secid_reset_password
 */

public class SPSecID {
    /**
     * Error codes reported to callers; SECID_INVALID_USER is also set locally, with no server
     * call, when there is no usable signed-in user or refresh token.
     */
    public static final int SECID_AUTH_FAILED = 0x0F110008;
    public static final int SECID_INVALID_QRCODE = 0x11000400;
    public static final int SECID_INVALID_USER = 0x02000404;

    /**
     * Current user: null until loginServer completes or refreshToken succeeds, and reset to null
     * by logout; the other methods read host, port and tokens from it.
     */
    private static SPSecIDUserInfo mUserinfo = null;
    /**
     * Access token carried between steps of a multi-step login: set from a reply whose requested
     * req_code is below 2, sent again when the caller gives none, and cleared when login finishes
     * or on logout.
     */
    private static String mAccessTokenCache = null;

    // SECID用户数据保存/载入
    private static void storeUserinfo(Context context) {
        // Serializes the current user with toJSON(true), or an empty object once logged out. The
        // text is encrypted through the native bridge with the same fixed string argument that
        // loadUserinfo uses, then written under "userinfo" in secid_uinfo.bin, replacing what was
        // there.
        String data = SPStringUtil.jsonToString((mUserinfo!=null)?mUserinfo.toJSON(true):new JSONObject());
        data = SPLibBridge.encryptString(true, data, "SecuerPortal-SECID");
        JSONObject json = new JSONObject();
        SPStringUtil.jsonPut(json, "userinfo", data);
        SPFileUtil.writeObject(context, "secid_uinfo.bin", SPStringUtil.jsonToString(json));
    }
    /**
     * Reverses storeUserinfo: reads the file, passes the "userinfo" value to the same bridge call
     * with false, and parses the result. Any failure (missing file, bad JSON, a non-object result)
     * is swallowed and yields null, which refreshToken reports as SECID_INVALID_USER.
     */
    private static SPSecIDUserInfo loadUserinfo(Context context) {
        SPSecIDUserInfo info = null;
        try {
            String jstr = (String) SPFileUtil.readObject(context, "secid_uinfo.bin");
            JSONObject json = (JSONObject) new JSONTokener(jstr).nextValue();
            String data = SPLibBridge.encryptString(false, json.optString("userinfo"), "SecuerPortal-SECID");
            info = SPSecIDUserInfo.parse((JSONObject) new JSONTokener(data).nextValue());
        } catch (Exception ex) {}
        return info;
    }
    // 获取用户数据
    public static SPSecIDUserInfo userInfo() { return mUserinfo; }
    /**
     * A record with uid 0 or below counts as offline even when it exists.
     */
    public static boolean isOnline() { return ((mUserinfo != null) && (mUserinfo.uid>0)); }

    // 刷新登录Token
    public static SPMsgRsp<SPSecIDUserInfo> refreshToken(Context context) {
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        // When not online, the record saved on disk is used instead, so a refresh works after a
        // process restart. That loaded record becomes the current user only if both the refresh
        // and the user-data fetch succeed.
        SPSecIDUserInfo uinfo = (isOnline())?mUserinfo:loadUserinfo(context);
        if ((uinfo == null) || TextUtils.isEmpty(uinfo.refresh_token)) {
            rsp.errcode = SPSecID.SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_refresh_token";
        msgreq.data.put("access_token", uinfo.access_token);
        msgreq.data.put("refresh_token", uinfo.refresh_token);
        Map<String,String> dev_info = SPDeviceUtil.getDeviceInfo(context);
        msgreq.data.put("dev_id",dev_info.get("devid"));
        // Sent to the host and port stored with the user, not to a caller-supplied server.
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, uinfo.host, uinfo.port);
        rsp.errcode = msgrsp.errcode;
        // On failure the gateway's error code is returned, and the current user and the saved file
        // are left as they were.
        if (msgrsp.errcode == 0) {
            String access_token = msgrsp.json.optString("access_token");
            // 获取用户信息
            SPMsgRsp<SPSecIDUserInfo> user = getUserdata(uinfo.host, uinfo.port, access_token);
            rsp.errcode = user.errcode;
            if (user.errcode == 0) {
                // The reply from getUserdata replaces the whole current user. Connection details,
                // both tokens and the username and encrypted password set at login are then
                // copied in, because that reply does not carry them.
                mUserinfo = user.data();
                mUserinfo.username = uinfo.username;
                mUserinfo.password = uinfo.password;
                mUserinfo.host = uinfo.host;
                mUserinfo.port = uinfo.port;
                mUserinfo.access_token = access_token;
                mUserinfo.refresh_token = msgrsp.json.optString("refresh_token");
                // 保存用户信息
                storeUserinfo(context);
                rsp.setData(mUserinfo);
            }
        }
        return rsp;
    }

    // 获取用户信息（限内部调用）
    private static SPMsgRsp<SPSecIDUserInfo> getUserdata(String host, int port, String access_token) {
        // The parsed reply gets the host and port it was fetched from, because later calls route
        // their requests through them.
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_get_userdata";
        msgreq.data.put("access_token", access_token);
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;
        if (msgrsp.errcode == 0) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(msgrsp.json);
            userinfo.host = host;
            userinfo.port = port;
            rsp.setData(userinfo);
        }
        return rsp;
    }

    // 提交服务器登录
    public static SPMsgRsp<SPSecIDUserInfo> loginServer(Context context, String host, int port,
                                                        Properties auth_data) {
        // Callers must run this on a worker thread; on the main thread it throws a
        // RuntimeException before any request is built.
        if (SPSystemUtil.isRunInMainThread())
            throw new RuntimeException("Cann't be invoked in main thread");

        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_login";
        msgreq.data.put("username", auth_data.getProperty("username", ""));
        msgreq.data.put("password", auth_data.getProperty("password", ""));
        // In the request, req_code defaults to "1" when the caller omits it.
        msgreq.data.put("req_code", auth_data.getProperty("req_code", "1"));
        String access_token = auth_data.getProperty("access_token", "");
        // With no caller token, the token cached by an earlier login step is sent; with neither,
        // an empty string is sent.
        if (TextUtils.isEmpty(access_token))
            access_token = TextUtils.isEmpty(mAccessTokenCache)?"":mAccessTokenCache;
        msgreq.data.put("access_token", access_token);
        msgreq.data.put("check_code_sms", auth_data.getProperty("check_code_sms", ""));
        msgreq.data.put("check_code_mail", auth_data.getProperty("check_code_mail", ""));
        Map<String,String> dev_info = SPDeviceUtil.getDeviceInfo(context);
        msgreq.data.put("dev_id",dev_info.get("devid"));
        msgreq.data.put("dev_os",dev_info.get("os"));
        msgreq.data.put("dev_os_version",dev_info.get("os_version"));
        msgreq.data.put("dev_model",dev_info.get("model"));
        msgreq.data.put("virus", auth_data.getProperty("virus", "0"));
        // Device details and a rooted flag of "1" or "0" go with every login request.
        msgreq.data.put("rooted", SPDeviceUtil.isRooted()?"1":"0");
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, host, port);
        rsp.errcode = msgrsp.errcode;
        // A success code with no JSON body leaves errcode at 0 but sets no data.
        if ((msgrsp.errcode == 0) && (msgrsp.json != null)) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(msgrsp.json);
            userinfo.host = host;   // 关联服务器数据
            userinfo.port = port;
            // The step cache is updated only when the requested req_code is below 2, and a missing
            // value counts as 0 here. Example: req_code "1" caches this reply's token, while "2"
            // keeps the earlier cache.
            if (SPStringUtil.propOptInt(auth_data, "req_code", 0)<2)
                mAccessTokenCache = userinfo.access_token;

            // Token为空，使用旧Token
            if (TextUtils.isEmpty(userinfo.access_token))
                userinfo.access_token = access_token;
            rsp.setData(userinfo);
            // req_code为0表示登录完成
            if (rsp.data().req_code == 0) {
                // A completed login becomes the current user and the step cache is dropped.
                mUserinfo = userinfo;
                mAccessTokenCache = null;
                mUserinfo.username = auth_data.getProperty("username", "");
                // The password is stored only after secidEncryptBindData, which reads sid_pubkey
                // from mUserinfo, so this call must come after the assignment above.
                mUserinfo.password = secidEncryptBindData(auth_data.getProperty("password", ""));
                // 保存用户信息 (注销时清除)
                storeUserinfo(context);
            }
        }
        return rsp;
    }

    // 注销登录
    public static void logout(Context context) {
        // The logout request is sent only for an online user, and its reply is ignored; local
        // state is cleared in every case.
        if ((mUserinfo != null) && (mUserinfo.uid>0)) {
            GatewayReq msgreq = new GatewayReq(0);
            msgreq.msgid = "secid_logout";
            msgreq.data.put("access_token", mUserinfo.access_token);
            msgreq.data.put("refresh_token", mUserinfo.refresh_token);
            GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
        }
        // 清除用户信息
        mUserinfo = null;
        mAccessTokenCache = null;
        // Overwrites the saved file with an encrypted empty object, so the saved tokens are no
        // longer on disk.
        storeUserinfo(context);
    }

    // 基于TOTP的一次性令牌
    public static SPTOtpTokenInfo totpGenerateToken() {
        SPTOtpTokenInfo token = new SPTOtpTokenInfo();
        // The TOTP parameters are read from mUserinfo, so an online user is required.
        if (!isOnline()) {
            token.errcode = SECID_INVALID_USER;
            return token;
        }

        JSONObject reqjson = new JSONObject();
        SPStringUtil.jsonPut(reqjson, "key", mUserinfo.otp_key);
        SPStringUtil.jsonPut(reqjson, "mask", mUserinfo.otp_mask);
        // Numeric parameters are sent as strings.
        SPStringUtil.jsonPut(reqjson, "offset", String.valueOf(mUserinfo.otp_offset));
        SPStringUtil.jsonPut(reqjson, "step", String.valueOf(mUserinfo.otp_step));
        SPStringUtil.jsonPut(reqjson, "digits", String.valueOf(mUserinfo.otp_digits));
        SPStringUtil.jsonPut(reqjson, "algo", mUserinfo.otp_algo);
        // The native command writes its JSON reply into this 256-byte buffer, which is then
        // decoded with the platform default charset.
        byte[] rsp = new byte[256];
        token.errcode = SPLibBridge.exeCmd("token_generate_totp", reqjson.toString(), rsp);
        if (token.errcode == 0) {
            try {
                JSONObject rspjson = (JSONObject) new JSONTokener(new String(rsp)).nextValue();
                token.token = rspjson.optString("token_totp");
                // left falls back to otp_step when the reply has no "left" field. A reply that
                // does not parse as a JSON object turns a native success into errcode -1.
                token.left = rspjson.optInt("left", (int)mUserinfo.otp_step);
            } catch (Exception ex) {
                token.errcode = -1;
            }
        }
        return token;
    }

    // 服务器获取APP信息（限内部调用）
    private static SPMsgRsp<SPSecIDAppInfo> secidGetAppInfo(Context context, String appcode) {
        // Reads mUserinfo with no online check, so callers must make sure a user is online first;
        // secidAuthenQRCode does.
        GatewayReq msgreq;
        GatewayRsp msgrsp;
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_get_appinfo";
        msgreq.data.put("access_token", mUserinfo.access_token);
        msgreq.data.put("refresh_token", mUserinfo.refresh_token);
        msgreq.data.put("app_code", appcode);
        msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
        // Example: 0x02000404 & 0xFFFF gives 0x0404, so tokens are refreshed and the same request
        // is sent once more. The tokens are re-read from mUserinfo because refreshToken replaces
        // that object. If the refresh fails, the first reply stands.
        if (((msgrsp.errcode & 0x0000FFFF)==0x0404)) {
            SPMsgRsp<SPSecIDUserInfo> ursp = refreshToken(context);
            if (ursp.errcode == 0) {
                msgreq.data.put("access_token", mUserinfo.access_token);
                msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
            }
        }
        rsp.errcode = msgrsp.errcode;
        if (rsp.errcode == 0) {
            rsp.setData(SPSecIDAppInfo.parse(msgrsp.json));
        }
        return rsp;
    }

    // 识别二维码并获取APP信息
    public static SPMsgRsp<SPSecIDAppInfo> secidAuthenQRCode(Context context, String code_url) {
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        if (isOnline()) {
            // The current server's host and port are passed to recognition; a null result, meaning
            // the code was not recognized, falls through.
            SPSecIDQRCode qrcode = SPSecIDQRCode.recognize(code_url, mUserinfo.host, mUserinfo.port);
            if (qrcode != null) {
                SPMsgRsp<SPSecIDAppInfo> app = secidGetAppInfo(context, qrcode.code);
                rsp.errcode = app.errcode;
                if (app.errcode == 0) {
                    rsp.setData(app.data());
                }
                return rsp;
            }
        }
        // The offline case and an unrecognized QR code both report SECID_INVALID_USER.
        rsp.errcode = SPSecID.SECID_INVALID_USER;
        return rsp;
    }

    // 服务器应用认证(binds非空时，同时提交用户名/密码)
    public static SPMsgRsp<SPSecIDAuthResult> secidAuthenApp(Context context,
                                                SPSecIDAppInfo app, Properties binds) {
        SPMsgRsp<SPSecIDAuthResult> rsp = new SPMsgRsp<SPSecIDAuthResult>();
        if (!isOnline()) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq msgreq;
        GatewayRsp msgrsp;
        msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_auth_app";
        msgreq.data.put("access_token", mUserinfo.access_token);
        msgreq.data.put("refresh_token", mUserinfo.refresh_token);
        msgreq.data.put("sid", app.sid);
        msgreq.data.put("app_id", app.appid);
        // With binds, the username and password are added exactly as given; callers that need them
        // encrypted must do it beforehand.
        if (binds != null) {
            msgreq.data.put("username", binds.getProperty("username", ""));
            msgreq.data.put("password", binds.getProperty("password", ""));
        }
        msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
        // Same single refresh-and-retry as secidGetAppInfo.
        if (((msgrsp.errcode & 0x0000FFFF)==0x0404)) {
            SPMsgRsp<SPSecIDUserInfo> ursp = refreshToken(context);
            if (ursp.errcode == 0) {
                msgreq.data.put("access_token", mUserinfo.access_token);
                msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
            }
        }

        rsp.errcode = msgrsp.errcode;
        if (rsp.errcode == 0) {
            SPSecIDAuthResult result = new SPSecIDAuthResult();
            // parse runs the base parsing, and onParsed then fills the result fields.
            result.parse(msgrsp.json);
            rsp.setData(result);
        }
        return rsp;
    }

    // 加密SECID绑定数据
    public static String secidEncryptBindData(String data) {
        // Encrypts data with the server's sid_pubkey through a native command; mUserinfo must be
        // non-null. If the native call fails or its reply does not parse, the input is returned
        // unchanged.
        byte[] rsp = new byte[2048];
        JSONObject reqjson = new JSONObject();
        SPStringUtil.jsonPut(reqjson, "pubkey", mUserinfo.sid_pubkey);
        SPStringUtil.jsonPut(reqjson, "bind_data", data);
        if (SPLibBridge.exeCmd("secid_encrypt_authinfo", reqjson.toString(), rsp) == 0) {
            try {
                JSONObject rspjson = (JSONObject) new JSONTokener(new String(rsp)).nextValue();
                data = rspjson.optString("bind_data");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return data;
    }

    // SECID备份数据解密
    private static SPMsgRsp<List<SPSecIDBindInfo>> secidDecryptBackup(String password, String backup_data) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();
        JSONObject reqjson = new JSONObject();
        SPStringUtil.jsonPut(reqjson, "password", password);
        SPStringUtil.jsonPut(reqjson, "backup_data", backup_data);
        // The 64 KiB buffer holds the decrypted backup. The native return value is ignored: status
        // comes from "_errcode" in the reply, and a missing field yields Integer.MAX_VALUE, which
        // counts as failure.
        byte[] rsp_json = new byte[64*1024];
        SPLibBridge.exeCmd("secid_decrypt_backup", reqjson.toString(), rsp_json);
        try {
            JSONObject json = (JSONObject) new JSONTokener(new String(rsp_json)).nextValue();
            rsp.errcode = json.optInt("_errcode", Integer.MAX_VALUE);
            if (rsp.errcode == 0) {
                backup_data = json.optString("backup_data");
                List<SPSecIDBindInfo> binds = SPSecIDBindInfo.parseBackup(backup_data);
                rsp.setData(binds);
            } else {
                rsp.errmsg = "解密数据失败";
            }
        } catch (Exception ex) {}

        return rsp;
    }

    // 服务器备份绑定数据
    public static SPMsgRspEmpty secidPutBackup(Context context, String password, List<SPSecIDBindInfo> binds) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        if (!isOnline()) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        JSONObject reqjson = new JSONObject();
        SPStringUtil.jsonPut(reqjson, "password", password);
        // The bind list is serialized and encrypted locally with the caller's password; only the
        // encrypted "backup_data" is put in the upload request.
        SPStringUtil.jsonPut(reqjson, "backup_data", SPSecIDBindInfo.buildBackup(binds));
        byte[] rsp_json = new byte[64*1024];
        SPLibBridge.exeCmd("secid_encrypt_backup", reqjson.toString(), rsp_json);
        try {
            JSONObject json = (JSONObject) new JSONTokener(new String(rsp_json)).nextValue();
            int errcode = json.optInt("_errcode", Integer.MAX_VALUE);
            // If local encryption reports an error, or its reply fails to parse, no upload happens
            // and errcode is not set here.
            if (errcode==0) {
                GatewayReq msgreq;
                GatewayRsp msgrsp;
                msgreq = new GatewayReq(0);
                msgreq.msgid = "secid_backup_upload";
                msgreq.data.put("access_token", mUserinfo.access_token);
                msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                msgreq.data.put("backup_data", json.optString("backup_data"));
                msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
                // Same single refresh-and-retry as the other token-bearing calls.
                if ((msgrsp.errcode & 0x0000FFFF)==0x0404) {
                    SPMsgRsp<SPSecIDUserInfo> ursp = refreshToken(context);
                    if (ursp.errcode == 0) {
                        msgreq.data.put("access_token", mUserinfo.access_token);
                        msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                        msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
                    }
                }
                rsp.errcode = msgrsp.errcode;
            }
        } catch (Exception ex) {}

        return rsp;
    }

    // 服务器获取绑定数据
    public static SPMsgRsp<List<SPSecIDBindInfo>> secidGetBackup(Context context, String password) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();
        if (!isOnline()) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_backup_download";
        msgreq.data.put("access_token", mUserinfo.access_token);
        msgreq.data.put("refresh_token", mUserinfo.refresh_token);
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
        // Same single refresh-and-retry, applied before the backup is decrypted.
        if ((msgrsp.errcode & 0x0000FFFF)==0x0404) {
            SPMsgRsp<SPSecIDUserInfo> ursp = refreshToken(context);
            if (ursp.errcode == 0) {
                msgreq.data.put("access_token", mUserinfo.access_token);
                msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
            }
        }
        rsp.errcode = msgrsp.errcode;
        if (msgrsp.errcode == 0) {
            String backup_data = msgrsp.json.optString("backup_data");
            // On success the whole response is replaced by the decryption result, so its errcode
            // and errmsg, not the download's, reach the caller.
            rsp = secidDecryptBackup(password, backup_data);
        } else {
            rsp.errmsg = "获取备份数据失败";
        }
        return rsp;
    }

    // 重置SECID登录密码
    public static SPMsgRspEmpty secidResetPassword(Context context, String pass_new, String pass_old) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        if (!isOnline()) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = "secid_reset_password";
        msgreq.data.put("access_token", mUserinfo.access_token);
        msgreq.data.put("refresh_token", mUserinfo.refresh_token);
        // Null passwords are sent as empty strings.
        msgreq.data.put("password_new", (pass_new == null) ? "" : pass_new);
        msgreq.data.put("password_old", (pass_old == null) ? "" : pass_old);
        GatewayRsp msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
        // Same single refresh-and-retry as the other token-bearing calls.
        if ((msgrsp.errcode & 0x0000FFFF)==0x0404) {
            SPMsgRsp<SPSecIDUserInfo> ursp = refreshToken(context);
            if (ursp.errcode == 0) {
                msgreq.data.put("access_token", mUserinfo.access_token);
                msgreq.data.put("refresh_token", mUserinfo.refresh_token);
                msgrsp = GatewayBroker.request(msgreq, mUserinfo.host, mUserinfo.port);
            }
        }
        rsp.errcode = msgrsp.errcode;
        return rsp;
    }
}
