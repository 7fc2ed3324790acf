package com.sina.vdun.utils.encry;

/**
 * Encodings of the requests to and answers from the VDun server, keyed by the access token.
 * getEncString encrypts the request JSON, getSign signs the sorted parameter string,
 * getPinEncString encrypts a single field (the pin) and getDecString decrypts such a field from
 * an answer; getDesString opens what getEncString wraps.
 */
public class NetSeedEncrypt extends SeedCipher {
	private final String token;

	public NetSeedEncrypt(String token) {
		super(token);
		this.token = token == null ? "" : token;
	}

	/**
	 * 签名：MD5(参数串 + token)，32位小写十六进制
	 */
	public String getSign(String params) {
		return MD5.hexdigest(params + token);
	}

	public String getPinEncString(String pin) {
		return encField(pin);
	}

	public String getDecString(String text) {
		return decField(text);
	}
}
