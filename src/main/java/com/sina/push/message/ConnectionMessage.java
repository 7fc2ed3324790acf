/*
 * Carries the fields of the authentication request and serializes them into a 0x0c frame. toString
 * leaves out gsid, extra and flag.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 连接认证请求 (0x0c)，网关以认证返回包 (0x0d) 应答
 */
public class ConnectionMessage {

    public static final int MSG_TYPE = 0x0c;

    private final String aid;
    private final String gwid;
    private final String ua;
    private final int appid;
    private final String gsid;
    private final long uid;
    private final String extra;
    private final int flag;

    public ConnectionMessage(String aid, String gwid, String ua, int appid, String gsid, long uid,
                             String extra, int flag) {
        this.aid = aid;
        this.gwid = gwid;
        this.ua = ua;
        this.appid = appid;
        this.gsid = gsid;
        this.uid = uid;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Field order is fixed. aid, gwid and ua are length-prefixed strings. appid is 4 bytes
     * big-endian, so appid 1 becomes 00 00 00 01. gsid is another string, uid is 8 bytes
     * big-endian, extra is a string, and flag is one byte.
     */
    public BinMessage build() {
        return new BinMessage.Builder(MSG_TYPE)
                .putString(aid)
                .putString(gwid)
                .putString(ua)
                .putInt(appid, 4)
                .putString(gsid)
                .putInt(uid, 8)
                .putString(extra)
                .putByte(flag)
                .build();
    }

    @Override
    public String toString() {
        return "ConnectionMessage[aid=" + aid + ",gwid=" + gwid + ",ua=" + ua + ",appid=" + appid + ",uid=" + uid + "]";
    }
}
