/*
 * Wraps a smart heartbeat for the send queue; DataHandler matches this class and passes the held
 * message to sendSmartHeartBeat. The message is null until set.
 */
package com.sina.push.service.message;

import com.sina.push.message.SmartHeartBeatMessage;

public class SmartHeartBeatServiceMsg extends ServiceMessage {

    private SmartHeartBeatMessage message;

    @Override
    public int getType() {
        return TYPE_SMART_HEARTBEAT;
    }

    public SmartHeartBeatMessage getMessage() {
        return message;
    }

    public void setMessage(SmartHeartBeatMessage message) {
        this.message = message;
    }
}
