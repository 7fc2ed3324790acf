/*
 * Carries one integer value from a server-initiated probe and adds no toString.
 */
package com.sina.push.response;

/**
 * 负心跳 (0x20)：服务器主动探测客户端
 */
public class ReverseHeartbeatPacket extends Packet {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
