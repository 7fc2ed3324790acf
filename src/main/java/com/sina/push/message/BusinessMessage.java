/*
 * Wraps raw upstream business bytes as a 0x1d frame. The body is the data with a variable-length
 * prefix, and null data is sent as a zero-length field.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 业务上行数据 (0x1d)
 */
public class BusinessMessage {

    public static final int MSG_TYPE = 0x1d;

    private final byte[] data;

    public BusinessMessage(byte[] data) {
        this.data = data;
    }

    public BinMessage build() {
        return new BinMessage.Builder(MSG_TYPE).putBytes(data).build();
    }
}
