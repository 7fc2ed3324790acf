package com.sina.merp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a text key and IV, for the address handed in by the app that
 * asks for sign-in. Key and IV are the UTF-8 bytes cut or zero-padded to 16 bytes; the data is
 * Base64.
 */
public class AesEncryptionUtil {

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"),
				new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
		return cipher;
	}

	/**
	 * null when the data is missing or cannot be decrypted with this key and IV.
	 */
	public static String decrypt(String encrypted, String key, String iv) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] clear = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(encrypted, Base64.DEFAULT));
			return new String(clear, StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
