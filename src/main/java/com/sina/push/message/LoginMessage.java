/*
 * Builds the 0x0e login frame. The fields are written by an overridable fill step, so subclasses
 * can append more fields after the base ones.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 登录请求 (0x0e)，网关以登录返回包 (0x0f) 应答
 */
public class LoginMessage {

    public static final int MSG_TYPE = 0x0e;

    protected final String gwid;
    protected final int appid;
    protected final String aid;
    protected final int flag;

    public LoginMessage(String gwid, int appid, String aid, int flag) {
        this.gwid = gwid;
        this.appid = appid;
        this.aid = aid;
        this.flag = flag;
    }

    /**
     * Writes gwid, appid (4 bytes), aid and then flag (1 byte). Overrides must call this first to
     * keep the base layout in front.
     */
    protected BinMessage.Builder fill(BinMessage.Builder builder) {
        return builder.putString(gwid).putInt(appid, 4).putString(aid).putByte(flag);
    }

    /**
     * The message type is always 0x0e here, including for subclasses, because only the body
     * changes.
     */
    public BinMessage toBinMessage() {
        return fill(new BinMessage.Builder(MSG_TYPE)).build();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[gwid=" + gwid + ",appid=" + appid + ",aid=" + aid + ",flag=" + flag + "]";
    }
}
