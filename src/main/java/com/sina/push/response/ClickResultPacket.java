/*
 * Pairs a message id with the server's result for that click receipt; with no toString override,
 * logging shows only Packet's type and size.
 */
package com.sina.push.response;

/**
 * 点击回执的返回包 (0x17)：0已收到，1需重发
 */
public class ClickResultPacket extends Packet {

    private String msgId;
    private int result;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
