package com.sina.vdun.utils.encry;

/**
 * Encrypts what the app stores on the device (bind info, seed, pin, token, gesture), keyed by the
 * device id: getEncString stores, getDesString reads back.
 */
public class LocalSeedEncrypt extends SeedCipher {

	public LocalSeedEncrypt(String deviceId) {
		super(deviceId);
	}
}
