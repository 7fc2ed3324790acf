/*
 * Carries the single result code of a login reply, printed as "LoginResult[result=N]".
 */
package com.sina.push.response;

/**
 * 登录返回包 (0x0f)
 */
public class LoginResultPacket extends Packet {

    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "LoginResult[result=" + result + "]";
    }
}
