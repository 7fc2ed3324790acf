/*
 * Plain mutable statics, null and 0 until set, and not volatile.
 */
package com.sina.push.utils;

/**
 * 调试用的网关地址，由PushManager.setDebugIP/setDebugPort设置，
 * PushSettings.verboseEnabled打开时ConnectionState使用
 */
public class DebugConfig {

    public static String ip;
    public static int port;
}
