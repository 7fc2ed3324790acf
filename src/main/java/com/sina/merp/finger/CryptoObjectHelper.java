/*
 * Builds the CryptoObject handed to fingerprint authentication: an AES/CBC/PKCS7 cipher in encrypt
 * mode over a key kept in AndroidKeyStore under KEY_NAME that needs user authentication. The
 * constructor loads the keystore; buildCryptoObject then creates the key on first use and reuses
 * it afterwards.
 */
package com.sina.merp.finger;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * 指纹验证用的 CryptoObject：AndroidKeyStore 里一把需要用户验证的 AES 密钥，以及用它初始化的 Cipher。
 * The key is made the first time and kept under KEY_NAME.
 */
public class CryptoObjectHelper {

	private static final String KEY_NAME = "com.sina.merp.fingerprint_authentication_key";
	private static final String KEYSTORE_NAME = "AndroidKeyStore";
	private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
			+ KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

	private final KeyStore keystore;

	public CryptoObjectHelper() throws Exception {
		keystore = KeyStore.getInstance(KEYSTORE_NAME);
		// AndroidKeyStore has to be loaded before any lookup; it takes no input stream, so null is
		// passed.
		keystore.load(null);
	}

	public FingerprintManagerCompat.CryptoObject buildCryptoObject() throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Every failure, from cipher lookup through key creation to init, propagates to the
		// caller, which then has no CryptoObject.
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		return new FingerprintManagerCompat.CryptoObject(cipher);
	}

	private Key getKey() throws Exception {
		// The key persists in the keystore across runs, so it is generated only when no entry
		// exists under KEY_NAME.
		if (!keystore.isKeyEntry(KEY_NAME)) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME);
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.setUserAuthenticationRequired(true)
					.build());
			keyGenerator.generateKey();
		}
		// AndroidKeyStore keys have no password, so null is passed.
		return keystore.getKey(KEY_NAME, null);
	}
}
