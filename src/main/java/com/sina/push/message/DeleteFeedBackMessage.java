/*
 * Builds the 0x15 frame that reports the deletion of a notification for one message.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 通知被删除的回执 (0x15)
 */
public class DeleteFeedBackMessage {

    public static final int MSG_TYPE = 0x15;

    private final String messageId;
    private final String aid;

    public DeleteFeedBackMessage(String messageId, String aid) {
        this.messageId = messageId;
        this.aid = aid;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The body is the message id and then the aid, each length-prefixed UTF-8. This is the same
     * layout as the click receipt; only the type byte differs.
     */
    public BinMessage build() {
        return new BinMessage.Builder(MSG_TYPE).putString(messageId).putString(aid).build();
    }
}
