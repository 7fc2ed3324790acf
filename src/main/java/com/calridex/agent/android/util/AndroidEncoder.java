/*
 * Turns bytes into Base64 text with Android's DEFAULT flag, which pads the output and breaks lines
 * every 76 characters.
 */
package com.calridex.agent.android.util;

import android.util.Base64;

public class AndroidEncoder implements Encoder {

    @Override
    public String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
