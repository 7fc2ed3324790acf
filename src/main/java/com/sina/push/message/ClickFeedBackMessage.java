/*
 * Builds the 0x16 frame that reports a notification click for one message.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 通知点击回执 (0x16)，网关以点击返回包 (0x17) 应答
 */
public class ClickFeedBackMessage {

    public static final int MSG_TYPE = 0x16;

    private final String messageId;
    private final String aid;

    public ClickFeedBackMessage(String messageId, String aid) {
        this.messageId = messageId;
        this.aid = aid;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The body is the message id and then the aid. Each is length-prefixed UTF-8, and a null value
     * is sent as empty.
     */
    public BinMessage build() {
        return new BinMessage.Builder(MSG_TYPE).putString(messageId).putString(aid).build();
    }
}
