/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding, carrying the ciphertext
 * as unwrapped Base64. A fresh Cipher is built on each call, so an instance holds no cipher state
 * between calls.
 */
package com.sina.push.utils;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 用DES加密存储在偏好设置中的gsid与aid，结果为Base64文本；空串原样返回
 */
public class DesCipher {

    private final byte[] key;

    public DesCipher(String key) {
        byte[] raw = key.getBytes();
        // Keys shorter than 8 bytes are padded with zero bytes, e.g. a 5-byte key gets 3 zeros;
        // DESKeySpec then uses only the first 8 bytes.
        this.key = new byte[Math.max(8, raw.length)];
        System.arraycopy(raw, 0, this.key, 0, raw.length);
    }

    private Cipher cipher(int mode) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, factory.generateSecret(new DESKeySpec(key)));
        return cipher;
    }

    public String encrypt(String plain) throws Exception {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        // Padding rounds up to the next multiple of 8 bytes, e.g. 5 UTF-8 bytes become 8 and 8
        // bytes become 16.
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        // Input that is not valid Base64 or has bad padding throws to the caller.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        return new String(out, "UTF-8");
    }
}
