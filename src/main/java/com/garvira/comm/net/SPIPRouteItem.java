package com.garvira.comm.net;

/**
 * 路由项：网络地址与掩码，均为点分形式。
 */
public class SPIPRouteItem {
    public String network;
    public String mask;

    @Override
    public String toString() {
        return network + "/" + mask;
    }
}
