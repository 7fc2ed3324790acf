/*
 * Serializable pair whose two fields default to empty strings.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 网关下发的主机绑定：主机名与真实IP。
 */
public class IPHost implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public String ip = "";

    @Override
    public String toString() {
        return ip + " " + host;
    }
}
