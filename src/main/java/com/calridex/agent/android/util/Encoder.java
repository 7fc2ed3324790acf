/*
 * Turns a byte array into a string, with the scheme left to each implementation.
 */
package com.calridex.agent.android.util;

public interface Encoder {
    String encode(byte[] data);
}
