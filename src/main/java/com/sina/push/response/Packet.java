package com.sina.push.response;

/**
 * 服务器下行包的基类
 */
public class Packet {

    private int size;
    private String packetType;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPacketType() {
        return packetType;
    }

    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }

    @Override
    public String toString() {
        return packetType + "[size=" + size + "]";
    }
}
