package com.garvira.comm.net;

import java.io.Serializable;

/**
 * 地址与 TCP 端口段 [port1, port2]。
 */
public class SPInetAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ip;
    public int port1;
    public int port2;
}
