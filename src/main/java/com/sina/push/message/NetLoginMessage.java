/*
 * Login request whose body extends the base login body. It reuses the 0x0e type and adds the app
 * version and the network class.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 带应用版本与网络类型的登录请求：在LoginMessage的字段后追加appVersion与netClass
 */
public class NetLoginMessage extends LoginMessage {

    private final String appVersion;
    private final int netClass;

    public NetLoginMessage(String gwid, int appid, String aid, int flag, String appVersion, int netClass) {
        super(gwid, appid, aid, flag);
        this.appVersion = appVersion;
        this.netClass = netClass;
    }

    @Override
    protected BinMessage.Builder fill(BinMessage.Builder builder) {
        // After the base fields it appends appVersion as a length-prefixed string and netClass as
        // one byte, such as a value returned by getNetworkClass.
        return super.fill(builder).putString(appVersion).putByte(netClass);
    }

    @Override
    public String toString() {
        return super.toString() + "[appVersion=" + appVersion + ",netClass=" + netClass + "]";
    }
}
