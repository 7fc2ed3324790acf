package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.io.Serializable;

/**
 * IPv4 地址段 [start, end]，两端都包含。
 */
public class SPIPRange implements Serializable {
    private static final long serialVersionUID = 1L;

    public long start;
    public long end;

    public SPIPRange() {
    }

    public SPIPRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return SPIPUtil.longToIP(start) + "-" + SPIPUtil.longToIP(end);
    }
}
