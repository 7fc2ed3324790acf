/*
 * Wraps a delete receipt for the send queue; DataHandler matches this class and passes the held
 * message to sendDeleteFeedback. The message is null until set.
 */
package com.sina.push.service.message;

import com.sina.push.message.DeleteFeedBackMessage;

public class DeleteFeedBackServiceMsg extends ServiceMessage {

    private DeleteFeedBackMessage message;

    @Override
    public int getType() {
        return TYPE_DELETE_FEEDBACK;
    }

    public DeleteFeedBackMessage getMessage() {
        return message;
    }

    public void setMessage(DeleteFeedBackMessage message) {
        this.message = message;
    }
}
