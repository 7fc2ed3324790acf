/*
 * Holds the result of an app authorization reply: after the base response parses, onParsed copies
 * app_id, sid, uid and the reply's verify_token value into these fields.
 */
package com.garvira.sportal.plugin;

import com.garvira.sportal.entry.SPRESTRsp;

public class SPSecIDAuthResult extends SPRESTRsp {
    private static final long serialVersionUID = 1771678024909961751L;

    // 应用ID
    public String app_id;
    // 验证令牌
    public String token;
    public String sid;
    public String uid;

    @Override
    protected void onParsed() {
        app_id          = data.getStr("app_id");
        sid             = data.getStr("sid");
        uid             = data.getStr("uid");
        token           = data.getStr("verify_token");
    }
}
