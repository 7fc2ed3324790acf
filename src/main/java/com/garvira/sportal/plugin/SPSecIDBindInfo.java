/*
 * Stores one application binding record and converts lists of them to and from a JSON array for
 * backup. parseBackup turns a JSON array text into records, and buildBackup writes each record
 * through the private toJSON. Integer fields are written with jsonPutStr and read back with
 * parseInt over optString, so both directions use the same keys and the string form. A parse error
 * ends the loop, and the records read before it are returned.
 */
package com.garvira.sportal.plugin;

import com.garvira.comm.utils.SPStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SPSecIDBindInfo {

    public String svr_host;     // 服务器地址
    public int    svr_port;     // 服务器端口
    public int    uid;          // 用户ID
    public String appid;        // 应用唯一标识
    public String app_name;     // 应用名
    public String icon_name;    // 图标
    public int    type;         // 类型

    public String  auth_hint;   // 认证界面提示
    public String  bind_hint;   // 初始绑定提示
    public int     bind_uname;  // 绑定用户名
    public int     bind_passw;  // 绑定密码

    public String  bind_data;    // 绑定数据 (各应用绑定字段不同时JSON格式)
    public String  bind_policy;  // 绑定策略

    public String  account_name;  // 账户名称
    public String  account_pass;  // 账户密码

    /**
     * Kept as opaque text: it is copied from the JSON and written back unchanged, never parsed.
     */
    public String save_time;


    /**
     * Only the account fields and save_time start as empty strings; the other String fields stay
     * null until parseBackup fills them.
     */
    public SPSecIDBindInfo() {
        this.account_name = "";
        this.account_pass = "";
        this.save_time    = "";
    }

    /**
     * The input must be a JSON array of objects. A non-array top value or a non-object element
     * fails its cast, and the exception is swallowed. For example, a three-element array whose
     * third element is a string yields a list of two records, and a null or malformed text yields
     * an empty list.
     */
    public static List<SPSecIDBindInfo> parseBackup(String binds_str) {
        List<SPSecIDBindInfo> binds = new ArrayList<>();
        try {
            JSONTokener jsonTokener = new JSONTokener(binds_str);
            JSONArray jArray = (JSONArray)jsonTokener.nextValue();
            for(int i=0; i<jArray.length(); ++i) {
                JSONObject jObj = (JSONObject)jArray.get(i);
                SPSecIDBindInfo bind = new SPSecIDBindInfo();
                bind.svr_host    = jObj.optString("svr_host");
                bind.svr_port    = SPStringUtil.jsonOptInt(jObj, "svr_port", 443, 1, 65535);
                // uid, type, bind_uname and bind_passw are read as strings and then parsed, which
                // matches how toJSON writes them with jsonPutStr.
                bind.uid         = SPStringUtil.parseInt(jObj.optString("uid"));
                bind.appid       = jObj.optString("appid");
                bind.app_name    = jObj.optString("app_name");
                bind.icon_name   = jObj.optString("icon_name");
                bind.type        = SPStringUtil.parseInt(jObj.optString("type"));
                bind.auth_hint   = jObj.optString("auth_hint");
                bind.bind_hint   = jObj.optString("bind_hint");
                bind.bind_uname  = SPStringUtil.parseInt(jObj.optString("bind_uname"));
                bind.bind_passw  = SPStringUtil.parseInt(jObj.optString("bind_passw"));
                bind.bind_data   = jObj.optString("bind_data");
                bind.bind_policy = jObj.optString("bind_policy");
                bind.account_name = jObj.optString("account_name");
                bind.account_pass = jObj.optString("account_pass");
                bind.save_time    = jObj.optString("save_time");
                binds.add( bind );
            }
        }
        catch(Exception ex) {
            // 忽略错误处理
        }
        return binds;
    }

    /**
     * Keeps the list order, one object per record. Passing a null list throws NullPointerException
     * from the for-each loop.
     */
    public static JSONArray buildBackup(List<SPSecIDBindInfo> binds) {
        JSONArray jArray = new JSONArray();
        for(SPSecIDBindInfo bind : binds) {
            jArray.put( bind.toJSON() );
        }
        return jArray;
    }

    private JSONObject toJSON() {
        JSONObject jObj = new JSONObject();
        SPStringUtil.jsonPut(jObj, "svr_host",   svr_host);
        SPStringUtil.jsonPutStr(jObj, "svr_port", svr_port);
        SPStringUtil.jsonPutStr(jObj, "uid",      uid);
        SPStringUtil.jsonPut(jObj, "appid",      appid);
        SPStringUtil.jsonPut(jObj, "app_name",   app_name);
        SPStringUtil.jsonPut(jObj, "icon_name",  icon_name);
        SPStringUtil.jsonPutStr(jObj, "type",     type);
        SPStringUtil.jsonPut(jObj, "auth_hint",  auth_hint);
        SPStringUtil.jsonPut(jObj, "bind_hint",  bind_hint);
        SPStringUtil.jsonPutStr(jObj, "bind_uname", bind_uname);
        SPStringUtil.jsonPutStr(jObj, "bind_passw", bind_passw);
        SPStringUtil.jsonPut(jObj, "bind_data",  bind_data);
        SPStringUtil.jsonPut(jObj, "bind_policy",bind_policy);
        SPStringUtil.jsonPut(jObj, "account_name",     account_name);
        SPStringUtil.jsonPut(jObj, "account_pass",     account_pass);
        SPStringUtil.jsonPut(jObj, "save_time",        save_time);
        return jObj;
    }
}
