/*
 * Builds the 0x19 upstream frame from a message id and a data payload.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * wesync上行数据 (0x19)：消息ID与数据
 */
public class UploadMessage {

    public static final int MSG_TYPE = 0x19;

    private final byte[] data;
    private final String msgId;

    public UploadMessage(byte[] data, String msgId) {
        this.data = data;
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public BinMessage build() {
        // The message id is written first, then the data. This is the reverse of the constructor's
        // argument order, and both fields are length-prefixed.
        return new BinMessage.Builder(MSG_TYPE).putString(msgId).putBytes(data).build();
    }
}
