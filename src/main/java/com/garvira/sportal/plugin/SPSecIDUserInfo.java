/*
 * Holds a signed-in user's server address, tokens, TOTP parameters and password policy. parse
 * fills it from a JSON object, and toJSON writes it back under the same keys. Those keys differ
 * from the field names in places: svr_host maps to host and secid_pubkey to sid_pubkey.
 * toJSON(true) writes only the server and token fields.
 */
package com.garvira.sportal.plugin;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPPasswordPolicy;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class SPSecIDUserInfo implements Serializable {
    /**
     * Fixed serialization version for Serializable; instances written with a different value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String   host;           // 服务器地址
    public int      port;           // 服务器端口
    /**
     * username and password are neither read by parse nor written by toJSON, so they stay in
     * memory only.
     */
    public String username;         // 用户名称
    public String password;         // 用户密码
    public String access_token;     // 授权码 (用户token)
    public String refresh_token;    // 刷新码 (应用token)
    public int      uid;
    public boolean  gesture; // 是否设置手势核实身份

    public int    req_code;         // totp 暂时不知道用途
    public String otp_key;          // totp 密钥
    public String otp_mask;         // totp 扩展密钥
    public long   otp_expires;      // totp 到期时间
    public long   otp_offset;       // totp 服务器偏移值
    public long   otp_step;         // totp 间隔时间
    public long   otp_digits;       // totp 数字长度
    public String otp_algo;         // totp 加密算法

    public String sid_pubkey;       // 安全ID 公钥
    public int    sid_backup;       // 安全ID 是否允许备份

    public boolean         pass_resetable; // 密码是否可修改
    public SPPasswordPolicy pass_policy;   // 服务器密码策略


    /**
     * Sets TOTP defaults of a 30 step, 6 digits and sha1. host, the tokens and pass_policy stay
     * null here, so toJSON(false) needs pass_policy to be set first, as parse does.
     */
    public SPSecIDUserInfo() {
        this.req_code    = 0;
        this.otp_key     = "";
        this.otp_mask    = "";
        this.otp_expires = 0;
        this.otp_offset  = 0;
        this.otp_step    = 30;
        this.otp_digits  = 6;
        this.otp_algo    = "sha1";
        this.sid_pubkey  = "";
        this.sid_backup  = 0;
    }

    /**
     * 通过JSON对象创建类
     * @param jObj
     * @return
     */
    public static SPSecIDUserInfo parse(JSONObject jObj) {
        SPSecIDUserInfo usrinfo = new SPSecIDUserInfo();
        usrinfo.host            = jObj.optString("svr_host");
        usrinfo.port            = SPStringUtil.jsonOptInt(jObj, "svr_port", 443, 1, 65535);
        usrinfo.access_token    = jObj.optString("access_token");
        usrinfo.refresh_token   = jObj.optString("refresh_token");
        usrinfo.uid             = SPStringUtil.parseInt( jObj.optString("uid"));
        // Any positive number counts as set, matching the "1"/"0" that toJSON writes.
        usrinfo.gesture         = SPStringUtil.parseInt( jObj.optString("gesture")) > 0;
        usrinfo.req_code        = SPStringUtil.parseInt( jObj.optString("req_code"));
        usrinfo.otp_key         = jObj.optString("otp_key");
        usrinfo.otp_mask        = jObj.optString("otp_mask");
        usrinfo.otp_expires     = SPStringUtil.parseLong( jObj.optString("otp_expires"));
        usrinfo.otp_offset      = SPStringUtil.parseLong( jObj.optString("otp_offset"));
        usrinfo.otp_step        = SPStringUtil.parseLong( jObj.optString("otp_step"));
        // Parsed as an int, then widened into the long field.
        usrinfo.otp_digits      = SPStringUtil.parseInt(  jObj.optString("otp_digits"));
        usrinfo.otp_algo   	    = jObj.optString("otp_algo");
        usrinfo.sid_pubkey      = jObj.optString("secid_pubkey");
        usrinfo.sid_backup      = SPStringUtil.parseInt( jObj.optString("secid_backup"));
        // 密码是否可修改
        usrinfo.pass_resetable  = SPStringUtil.parseInt(jObj.optString("password_resetable")) > 0;
        // 用户服务器上的密码策略
        usrinfo.pass_policy = new SPPasswordPolicy();
        // optJSONObject gives null when password_policy is missing or not an object, and that null
        // is what parseBrokerRsp receives.
        usrinfo.pass_policy.parseBrokerRsp( jObj.optJSONObject("password_policy") );
        return usrinfo;
    }

    /**
     * 转换为JSONObject对象
     * @param tokenOnly         是否仅限用户token相关字段
     * @return
     */
    public JSONObject toJSON(boolean tokenOnly) {
        JSONObject jobj = new JSONObject();
        SPStringUtil.jsonPut(jobj, "svr_host", host);
        SPStringUtil.jsonPut(jobj, "svr_port", String.valueOf(port));
        SPStringUtil.jsonPut(jobj, "access_token",  access_token);
        SPStringUtil.jsonPut(jobj, "refresh_token", refresh_token);
        // Stops after svr_host, svr_port, access_token and refresh_token.
        if(tokenOnly) {
            return jobj;
        }
        SPStringUtil.jsonPut(jobj, "uid",           String.valueOf(uid));
        SPStringUtil.jsonPut(jobj, "gesture",       gesture ? "1" : "0");
        SPStringUtil.jsonPut(jobj, "req_code",      String.valueOf(req_code));
        SPStringUtil.jsonPut(jobj, "otp_key",       otp_key);
        SPStringUtil.jsonPut(jobj, "otp_mask",      otp_mask);
        SPStringUtil.jsonPut(jobj, "otp_expires",   String.valueOf(otp_expires));
        SPStringUtil.jsonPut(jobj, "otp_offset",    String.valueOf(otp_offset));
        SPStringUtil.jsonPut(jobj, "otp_step",      String.valueOf(otp_step));
        SPStringUtil.jsonPut(jobj, "otp_digits",    String.valueOf(otp_digits));
        SPStringUtil.jsonPut(jobj, "otp_algo",      otp_algo);
        SPStringUtil.jsonPut(jobj, "secid_pubkey",  sid_pubkey);
        SPStringUtil.jsonPut(jobj, "secid_backup",  String.valueOf(sid_backup));
        SPStringUtil.jsonPut(jobj, "password_resetable", pass_resetable ? "1" : "0");
        SPStringUtil.jsonPut(jobj, "password_policy",    pass_policy.toJSON());
        return jobj;
    }
}
