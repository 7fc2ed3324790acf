/*
 * Holds the server's disconnect notice and turns its raw timing fields into waits the caller can
 * act on; reason is exposed unchanged.
 */
package com.sina.push.response;

/**
 * 服务器断开连接包 (0x14)。status为关闭前等待的秒数，reason为断开原因，delay为重连前等待的秒数，
 * 0xFFFF表示不再重连。
 */
public class DisconnectPacket extends Packet {

    private int status;
    private int reason;
    private int delay;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Returns the raw status field under its timing meaning.
     */
    public int getCloseWait() {
        return status;
    }

    /**
     * @return 重连前等待的秒数，-1表示不再重连
     */
    public int getReconnectWait() {
        // The value 0xFFFF (65535) maps to -1; any other delay, including 0, is returned
        // unchanged.
        return delay == 0xFFFF ? -1 : delay;
    }

    @Override
    public String toString() {
        return "Disconnect[closeWait=" + status + ",reason=" + reason + ",delay=" + delay + "]";
    }
}
