/*
 * Holds the auth reply: a result code, the aid with its flag, and the gateway host and port to use
 * next for login. Fields are plain values set by whoever parses the packet, with no checks.
 */
package com.sina.push.response;

/**
 * 认证返回包 (0x0d)：结果、aid以及登录用的网关地址
 */
public class AuthResultPacket extends Packet {

    private int result;
    private String aid;
    private int aidFlag;
    private String gateway;
    private int port;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAidFlag() {
        return aidFlag;
    }

    public void setAidFlag(int aidFlag) {
        this.aidFlag = aidFlag;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        // aidFlag is left out of the log text, and gateway and port are joined as host:port.
        return "AuthResult[result=" + result + ",aid=" + aid + ",gateway=" + gateway + ":" + port + "]";
    }
}
