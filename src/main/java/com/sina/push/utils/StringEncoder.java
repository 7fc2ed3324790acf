package com.sina.push.utils;

import java.security.MessageDigest;

/**
 * 把字符串编码为不可读的目录名（MD5十六进制）
 */
public class StringEncoder {

    public static String encode(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }
}
