package com.sina.merp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a text key, for the codes handed back to the app that asked
 * for sign-in. The key's UTF-8 bytes are cut or zero-padded to 16 bytes; the result is Base64
 * without line breaks.
 */
public class AesUtils {

	static SecretKeySpec keySpec(String key) {
		return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES");
	}

	/**
	 * null when the text cannot be encrypted.
	 */
	public static String encrypt(String key, String clearText) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
			byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
