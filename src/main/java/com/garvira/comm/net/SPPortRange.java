package com.garvira.comm.net;

import java.io.Serializable;

/**
 * 端口段 [from, to]；proto 1=TCP，2=UDP，0=任意。按 from、to 排序。
 */
public class SPPortRange implements Serializable, Comparable<SPPortRange> {
    private static final long serialVersionUID = 1L;

    public int from;
    public int to;
    public int proto;

    public SPPortRange(int from, int to, int proto) {
        this.from = from;
        this.to = to;
        this.proto = proto;
    }

    @Override
    public int compareTo(SPPortRange o) {
        if (from != o.from) return from < o.from ? -1 : 1;
        return to < o.to ? -1 : (to == o.to ? 0 : 1);
    }

    @Override
    public String toString() {
        return ((proto == 1) ? "tcp" : ((proto == 2) ? "udp" : "any")) + ":" + from + "-" + to;
    }
}
