package com.sina.vdun.utils.encry;

import android.os.Handler;

import java.nio.ByteBuffer;

import javax.crypto.Mac;

/**
 * Time-based one-time codes (RFC 6238 over the given HMAC): the counter is the server time in
 * seconds divided by the interval, the server time being the device clock minus the offset.
 */
public class PasscodeGenerator {
	/** what of the message carrying the seconds left in this interval (arg1) */
	public static final int MSG_COUNTDOWN = 100;

	private final Mac mac;
	private final int codeLength;
	private final int intervalPeriod;
	private final Handler handler;

	public PasscodeGenerator(Mac mac, int passCodeLength, int interval) {
		this(mac, passCodeLength, interval, null);
	}

	public PasscodeGenerator(Mac mac, int passCodeLength, int interval, Handler handler) {
		this.mac = mac;
		this.codeLength = passCodeLength;
		this.intervalPeriod = interval;
		this.handler = handler;
	}

	/**
	 * @param offset 手机时间减服务器时间(毫秒)
	 */
	public String generateTimeoutCode(long offset) {
		return generateTimeoutCode(false, offset);
	}

	/**
	 * With isBroadcast the handler also gets the seconds left in this interval.
	 */
	public String generateTimeoutCode(boolean isBroadcast, long offset) {
		long seconds = (System.currentTimeMillis() - offset) / 1000;
		if (isBroadcast && handler != null) {
			int left = (int) (intervalPeriod - seconds % intervalPeriod);
			handler.obtainMessage(MSG_COUNTDOWN, left, 0).sendToTarget();
		}
		return generateResponseCode(seconds / intervalPeriod);
	}

	public String generateResponseCode(long state) {
		byte[] hash;
		synchronized (mac) {
			hash = mac.doFinal(ByteBuffer.allocate(8).putLong(state).array());
		}
		int offset = hash[hash.length - 1] & 0xF;
		int truncated = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		int code = truncated % (int) Math.pow(10, codeLength);
		StringBuilder result = new StringBuilder(Integer.toString(code));
		while (result.length() < codeLength) {
			result.insert(0, '0');
		}
		return result.toString();
	}
}
