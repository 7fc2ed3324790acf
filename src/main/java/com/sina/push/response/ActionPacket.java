/*
 * Carries a control command from the server as two integers, type and value, with no checks on
 * either.
 */
package com.sina.push.response;

/**
 * 控制指令包 (0x1b)：指令类型与参数
 */
public class ActionPacket extends Packet {

    private int type;
    private int value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Used for logging, e.g. type 1 and value 2 give "Action[type=1,value=2]".
        return "Action[type=" + type + ",value=" + value + "]";
    }
}
