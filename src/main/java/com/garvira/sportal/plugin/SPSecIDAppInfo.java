/*
 * Describes one application as the identity server reports it, for authorizing or binding that
 * app. parse reads a gateway JSON reply, and toJSON writes the same keys back with numbers as
 * strings, so its output can be parsed again. The fields after the password policy hold local
 * state that neither method reads or writes. app_bitmap is transient, so Java serialization leaves
 * it out.
 */
package com.garvira.sportal.plugin;

import android.graphics.Bitmap;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPPasswordPolicy;

import java.io.Serializable;

import org.json.JSONObject;

public class SPSecIDAppInfo implements Serializable {
    // APP类型定义
    public static final int SECID_APP_TYPE_AUTH = 0;    // 授权型认证APP
    public static final int SECID_APP_TYPE_BIND = 1;    // 基础认证APP
    // 绑定类型定义
    public static final int SECID_APP_BIND_NONE = 0;    // 无认证方式
    public static final int SECID_APP_BIND_MASTER = 1;  // 使用SECID用户登录密码
    public static final int SECID_APP_BIND_CUSTOM = 2;  // 独立密码

    private static final long serialVersionUID = 45671234L;

    public String appid;        // UUID
    public String name;         // 应用名称
    public String sid;          // 服务器ID
    public String icon;         // Icon资源编号
    public int type;            // SECID_APP_TYPE_XXX
    public String auth_hint;    // 认证提示
    public String bind_hint;    // 绑定提示
    public int bind_uname;      // SECID_APP_BIND_XXX
    public int bind_passw;      // SECID_APP_BIND_XXX
    public SPPasswordPolicy bind_passw_policy = new SPPasswordPolicy(); // 绑定密码策略

    public transient Bitmap app_bitmap = null;        // Icon图片
    public String save_time;                // 最近使用时间
    public String account_name = "";        // APP账号
    public String account_pass = "";        // APP密码
    public boolean icon_need_update = true;     // Icon图片需要更新

    public String db_json;                  // 对应数据库记录

    /**
     * Missing keys become empty strings or 0. type goes through SPStringUtil.parseInt on its
     * string form, while bind_uname and bind_passw use optInt, which also accepts numeric strings
     * such as those toJSON writes. A missing policy object is passed to parseBrokerRsp as null.
     */
    public static SPSecIDAppInfo parse(JSONObject json) {
        SPSecIDAppInfo app = new SPSecIDAppInfo();
        app.appid = json.optString("app_id");
        app.name = json.optString("name");
        app.sid = json.optString("sid");
        app.icon = json.optString("icon");
        app.type = SPStringUtil.parseInt(json.optString("type"));
        app.auth_hint = json.optString("auth_hint");
        app.bind_hint = json.optString("bind_hint");
        app.bind_uname = json.optInt("bind_uname");
        app.bind_passw = json.optInt("bind_passw");
        app.bind_passw_policy.parseBrokerRsp(json.optJSONObject("bind_passw_policy"));
        return app;
    }

    /**
     * The password policy is nested as its own JSON object under "bind_passw_policy".
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        SPStringUtil.jsonPut(json, "app_id", appid);
        SPStringUtil.jsonPut(json, "name", name);
        SPStringUtil.jsonPut(json, "sid", sid);
        SPStringUtil.jsonPut(json, "icon", icon);
        SPStringUtil.jsonPut(json, "type", String.valueOf(type));
        SPStringUtil.jsonPut(json, "auth_hint", auth_hint);
        SPStringUtil.jsonPut(json, "bind_hint", bind_hint);
        SPStringUtil.jsonPut(json, "bind_uname", String.valueOf(bind_uname));
        SPStringUtil.jsonPut(json, "bind_passw", String.valueOf(bind_passw));
        SPStringUtil.jsonPut(json, "bind_passw_policy", bind_passw_policy.toJSON());
        return json;
    }
}
