/*
 * Has the same shape as HeartBeatPacket: one interval in seconds from the server, stored without
 * range checks and logged under its own name.
 */
package com.sina.push.response;

/**
 * 心跳返回包：服务器下发的心跳间隔（秒）
 */
public class SmartHeartbeatPacket extends Packet {

    private int interval;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        return "SmartHeartbeatPacket[interval=" + interval + "]";
    }
}
