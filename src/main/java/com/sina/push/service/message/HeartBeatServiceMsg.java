/*
 * Wraps a heartbeat for the send queue; DataHandler matches this class and passes the held message
 * to sendHeartBeat.
 */
package com.sina.push.service.message;

import com.sina.push.message.HeartBeatMessage;

public class HeartBeatServiceMsg extends ServiceMessage {

    private HeartBeatMessage message;

    @Override
    public int getType() {
        return TYPE_HEARTBEAT;
    }

    public HeartBeatMessage getMessage() {
        return message;
    }

    public void setMessage(HeartBeatMessage message) {
        this.message = message;
    }
}
