/*
 * Holds the server's connect reply: a code with a sub-code, a flag, and a server address split
 * into ip and port. It adds no toString, so logging it prints only the base packet type and size.
 * All values are kept as set, with no checks.
 */
package com.sina.push.response;

/**
 * 连接返回包 (0x0b)
 */
public class ConnectResultPacket extends Packet {

    private int code;
    private int subCode;
    private int flag;
    private String serverIp;
    private int serverPort;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
}
