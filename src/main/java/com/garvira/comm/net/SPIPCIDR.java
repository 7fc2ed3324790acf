/*
 * Represents a network as a 32-bit IPv4 start address held in a long plus a prefix length, printed
 * as "a.b.c.d/n".
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.io.Serializable;

/**
 * 网段：起始地址 + 前缀长度。
 */
public class SPIPCIDR implements Serializable {
    private static final long serialVersionUID = 1L;

    public long address;
    public int prefix;

    public SPIPCIDR(long address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return SPIPUtil.longToIP(address) + "/" + prefix;
    }
}
