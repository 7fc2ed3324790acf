/*
 * Unpacks a service command from Intent extras into a code, a channel, string parameters and
 * optional bytes. It can also be built empty and filled in through setters.
 */
package com.sina.push.model;

import android.content.Intent;

import java.util.Arrays;

/**
 * 发给SinaPushService的命令，由PushManager放在Intent的key.command.*中
 */
public class Command {

    /**
     * Both codes stay at -1 when the extra is absent or the Intent is null. Callers can test -1 to
     * mean "not given".
     */
    private int cmdCode = -1;
    private int channelCode = -1;
    private String[] params;
    private byte[] data;

    public Command() {
    }

    public Command(Intent intent) {
        if (intent != null) {
            cmdCode = intent.getIntExtra("key.command", -1);
            channelCode = intent.getIntExtra("key.command.channel", -1);
            String[] array = intent.getStringArrayExtra("key.command.params");
            String single = intent.getStringExtra("key.command.param");
            // When both extras are present, the string array wins and the single parameter is
            // ignored. When neither is present, params stays null, not empty.
            if (array != null) {
                params = array;
            } else if (single != null) {
                params = new String[]{single};
            }
            // data may be null when no byte array was attached.
            data = intent.getByteArrayExtra("key.command.byteArray");
        }
    }

    public int getCmdCode() {
        return cmdCode;
    }

    public void setCmdCode(int cmdCode) {
        this.cmdCode = cmdCode;
    }

    public int getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(int channelCode) {
        this.channelCode = channelCode;
    }

    public String[] getParams() {
        return params;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Only the length of data is printed, never its bytes. A null array prints 0.
        return "Command[cmd=" + cmdCode + ",channel=" + channelCode + ",params=" + Arrays.toString(params)
                + ",data=" + (data == null ? 0 : data.length) + "]";
    }
}
