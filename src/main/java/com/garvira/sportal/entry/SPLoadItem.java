/*
 * Serializable record of one gateway node; all fields start empty or zero.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * 网关集群中的一台：地址、端口、负载。
 */
public class SPLoadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public int port = 0;
    public int load = 0;
}
