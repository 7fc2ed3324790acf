package com.sina.vdun.utils.encry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256签名
 */
public class SHA {

	/**
	 * Lowercase hex (64 characters) of HMAC-SHA256 over the UTF-8 bytes of data, keyed with the
	 * UTF-8 bytes of key. Returns null when either is null or the digest fails.
	 */
	public static String encrypt(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			return SeedCipher.toHex(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
