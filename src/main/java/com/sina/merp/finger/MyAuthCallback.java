/*
 * Adapts fingerprint callbacks into messages for a LockActivity handler, so the results are
 * handled on that handler's thread. Error and help codes travel in arg1; success and plain failure
 * send only the message type.
 */
package com.sina.merp.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.sina.merp.sub_activity.LockActivity;

/**
 * 指纹验证结果转发给 LockActivity 的 handler。Too many failed tries (the sensor locked out) come
 * as MSG_AUTH_ERROR_TIMES, other errors as MSG_AUTH_ERROR; the code is in arg1.
 */
public class MyAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

	private final Handler handler;

	public MyAuthCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
		// Both the temporary and the permanent lockout count as too many tries.
		if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
				|| errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
			handler.obtainMessage(LockActivity.MSG_AUTH_ERROR_TIMES, errMsgId, 0).sendToTarget();
		} else {
			handler.obtainMessage(LockActivity.MSG_AUTH_ERROR, errMsgId, 0).sendToTarget();
		}
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		// Help covers hints such as a dirty or partial touch, and authentication keeps running
		// after it.
		handler.obtainMessage(LockActivity.MSG_AUTH_HELP, helpMsgId, 0).sendToTarget();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
		// The result object is not forwarded, only the fact of success.
		handler.obtainMessage(LockActivity.MSG_AUTH_SUCCESS).sendToTarget();
	}

	@Override
	public void onAuthenticationFailed() {
		handler.obtainMessage(LockActivity.MSG_AUTH_FAILED).sendToTarget();
	}
}
