package com.garvira.sportal.entry;

/**
 * 应用服务的主机名与地址段（点分形式）。
 */
public class SPServiceHostInfo {
    public String hostname = "";
    public String ip_start = "";
    public String ip_end = "";
}
