/*
 * Builds the 0x21 reply that returns the received value to the gateway, tagged with the aid.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 对负心跳 (0x20) 的应答 (0x21)，带回收到的值
 */
public class ReverseHeartBeatMessage {

    public static final int MSG_TYPE = 0x21;

    private final String aid;
    private final int value;

    public ReverseHeartBeatMessage(String aid, int value) {
        this.aid = aid;
        this.value = value;
    }

    public BinMessage build() {
        // The aid is length-prefixed, followed by value as 4 bytes big-endian.
        return new BinMessage.Builder(MSG_TYPE).putString(aid).putInt(value, 4).build();
    }
}
