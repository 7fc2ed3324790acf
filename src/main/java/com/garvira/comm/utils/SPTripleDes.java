/*
 * Symmetric text encryption helpers. The key is rebuilt on every call from a fixed digest, so
 * encrypt and decrypt always agree. Both return "" on failure, so callers cannot tell a failure
 * from empty text.
 */
package com.garvira.comm.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB/PKCS5Padding) 加解密，密文为 Base64 文本。密钥取自 SDK 标识的 SHA-256 前 24 字节。
 */
public class SPTripleDes {

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.garvira.sportal".getBytes(StandardCharsets.UTF_8));
        // The 24 bytes give DESede its three 8-byte subkeys.
        return new SecretKeySpec(Arrays.copyOf(digest, 24), "DESede");
    }

    /** 失败时返回 "" */
    public static String encrypt(String text) {
        if (text == null) return "";
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // NO_WRAP keeps the Base64 output on one line.
            return Base64.encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    /** 空文本或无法解密时返回 "" */
    public static String decrypt(String text) {
        if (text == null || text.trim().length() == 0) return "";
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key());
            // DEFAULT decoding also accepts line breaks, and the trim drops surrounding
            // whitespace.
            return new String(c.doFinal(Base64.decode(text.trim(), Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }
}
