/*
 * Wraps a parsed PushDataPacket under TYPE_PUSH; DataHandler has no branch for this class, so
 * enqueuing it there sends nothing.
 */
package com.sina.push.service.message;

import com.sina.push.response.PushDataPacket;

public class PushServiceMessage extends ServiceMessage {

    private PushDataPacket packet;

    @Override
    public int getType() {
        return TYPE_PUSH;
    }

    public PushDataPacket getPacket() {
        return packet;
    }

    public void setPacket(PushDataPacket packet) {
        this.packet = packet;
    }
}
