/*
 * Builds the 0x22 heartbeat frame that proposes a heartbeat interval in seconds.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 智能心跳 (0x22)：带上客户端期望的间隔（秒），网关以0x23应答
 */
public class SmartHeartBeatMessage {

    public static final int MSG_TYPE = 0x22;

    private final String aid;
    private final int interval;

    public SmartHeartBeatMessage(String aid, int interval) {
        this.aid = aid;
        this.interval = interval;
    }

    public BinMessage build() {
        // The interval is written as 2 bytes big-endian, so only its low 16 bits are sent. For
        // example, 270 becomes 01 0E.
        return new BinMessage.Builder(MSG_TYPE).putString(aid).putInt(interval, 2).build();
    }
}
