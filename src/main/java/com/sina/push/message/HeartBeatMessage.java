/*
 * Builds the 0x10 keep-alive frame from the aid and the appid.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 心跳 (0x10)，网关以心跳返回包 (0x11) 应答
 */
public class HeartBeatMessage {

    public static final int MSG_TYPE = 0x10;

    private final String aid;
    private final int appid;

    public HeartBeatMessage(String aid, int appid) {
        this.aid = aid;
        this.appid = appid;
    }

    public BinMessage build() {
        // The aid is length-prefixed, followed by appid as 4 bytes big-endian.
        return new BinMessage.Builder(MSG_TYPE).putString(aid).putInt(appid, 4).build();
    }
}
