/*
 * Carries a raw byte payload with a log id; the array is kept and returned by reference, so
 * callers share it.
 */
package com.sina.push.response;

/**
 * wesync下行包 (0x18)
 */
public class SyncMsgPacket extends Packet {

    private byte[] payload;
    private String logId;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}
