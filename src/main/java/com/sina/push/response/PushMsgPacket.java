/*
 * Holds one pushed message as received: its id, the JSON text, and a flag telling whether a
 * receipt is expected.
 */
package com.sina.push.response;

/**
 * 推送消息包 (0x13)：消息ID、JSON内容，以及是否需要回执
 */
public class PushMsgPacket extends Packet {

    private String msgId;
    private String content;
    private int feedbackFlag;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFeedbackFlag() {
        return feedbackFlag;
    }

    public void setFeedbackFlag(int feedbackFlag) {
        this.feedbackFlag = feedbackFlag;
    }

    @Override
    public String toString() {
        // Logs the whole content string, so long messages produce long log lines.
        return "PushMsg[msgId=" + msgId + ",feedback=" + feedbackFlag + ",content=" + content + "]";
    }
}
