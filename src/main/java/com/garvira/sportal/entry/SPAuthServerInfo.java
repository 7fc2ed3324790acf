/*
 * Describes one authentication server. The defaults id 1, sub_id 1 and sub_type 0 are what
 * SPLoginTask uses when the portal lists no server.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 认证服务器（网关 Portal 的 AuthList 中的一项）。sub_type 5 为证书认证。
 */
public class SPAuthServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id = 1;
    public String name = "";
    public int sub_id = 1;
    public String sub_name = "";
    public int sub_type = 0;

    @Override
    public String toString() {
        return "SPAuthServerInfo[id=" + id + ", name=" + name + ", sub_id=" + sub_id + ", sub_type=" + sub_type + "]";
    }
}
