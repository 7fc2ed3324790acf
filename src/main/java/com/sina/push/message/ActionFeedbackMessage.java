/*
 * Builds the 0x1c reply frame that reports the result of a control command back to the gateway.
 */
package com.sina.push.message;

import com.sina.push.net.transport.BinMessage;

/**
 * 控制指令 (0x1b) 的执行结果 (0x1c)：0成功，1失败
 */
public class ActionFeedbackMessage {

    public static final int MSG_TYPE = 0x1c;

    private final int type;
    private final int value;
    private final int result;

    public ActionFeedbackMessage(int type, int value, int result) {
        this.type = type;
        this.value = value;
        this.result = result;
    }

    public BinMessage toBinMessage() {
        // The body is type in 2 bytes, value in 2 bytes, then result in 1 byte. For example, type
        // 5, value 300 and result 0 give 00 05 01 2C 00.
        return new BinMessage.Builder(MSG_TYPE).putInt(type, 2).putInt(value, 2).putByte(result).build();
    }

    @Override
    public String toString() {
        return "ActionFeedback[type=" + type + ",value=" + value + ",result=" + result + "]";
    }
}
