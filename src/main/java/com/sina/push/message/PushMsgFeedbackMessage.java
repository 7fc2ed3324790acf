/*
 * Builds the 0x12 receipt frame that acknowledges a pushed message by its id.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 推送消息回执 (0x12)：确认收到0x13
 */
public class PushMsgFeedbackMessage {

    public static final int MSG_TYPE = 0x12;

    private final String msgId;
    private final String aid;

    public PushMsgFeedbackMessage(String msgId, String aid) {
        this.msgId = msgId;
        this.aid = aid;
    }

    public BinMessage toBinMessage() {
        // The body is msgId and then aid, each length-prefixed UTF-8; a null value is sent as
        // empty.
        return new BinMessage.Builder(MSG_TYPE).putString(msgId).putString(aid).build();
    }

    @Override
    public String toString() {
        return "PushMsgFeedback[msgId=" + msgId + ",aid=" + aid + "]";
    }
}
