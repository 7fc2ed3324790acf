/*
 * Wraps a click receipt for the send queue; DataHandler matches this class and passes the held
 * message to sendClickFeedback. The message is null until set.
 */
package com.sina.push.service.message;

import com.sina.push.message.ClickFeedBackMessage;

public class ClickFeedBackServiceMsg extends ServiceMessage {

    private ClickFeedBackMessage message;

    @Override
    public int getType() {
        return TYPE_CLICK_FEEDBACK;
    }

    public ClickFeedBackMessage getMessage() {
        return message;
    }

    public void setMessage(ClickFeedBackMessage message) {
        this.message = message;
    }
}
