/*
 * Serializable virtual-interface settings whose collections start empty rather than null, so
 * readers can iterate without null checks.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPCIDR;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * NC 授权应答中的虚拟网卡配置。routes 每项为 {网络, 掩码}；routeList 为合并后的路由表。
 */
public class SPNCIFConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ipaddr = "";
    public String[] dns = new String[0];
    public String[] wins = new String[0];
    /**
     * Each inner array holds a network and its mask as text.
     */
    public String[][] routes = new String[0][];
    public int routeOpt = 0;
    public boolean routeAuto = false;
    public String dns_suffix = "";
    public List<SPIPCIDR> routeList = new ArrayList<SPIPCIDR>();
}
