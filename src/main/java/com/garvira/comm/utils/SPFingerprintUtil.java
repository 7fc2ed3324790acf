/*
 * Wraps the platform FingerprintManager for availability checks and one authentication at a time.
 * Every entry point first gets the manager through manager(), which gives null below API 23,
 * without the USE_FINGERPRINT permission, or when the lookup throws. Each caller treats null as
 * unavailable. authenticate and cancel share the static sCancel signal and are synchronized on the
 * class, so starting a new scan always cancels the one before it.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * 指纹识别（Android 6.0 起的 FingerprintManager）。
 */
@SuppressWarnings("deprecation")
public class SPFingerprintUtil {

    /**
     * Receives the scan outcome: a rejected finger reports an empty message, and a hardware or
     * system error reports its text.
     */
    public interface SPFingerprintCallback {
        void onFPAuthFailed(CharSequence errmsg);

        void onFPAuthSucceeded();
    }

    private static CancellationSignal sCancel = null;

    private static FingerprintManager manager(Context context) {
        if (Build.VERSION.SDK_INT < 23) return null;
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) return null;
        try {
            return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Exception ex) {
            return null;
        }
    }

    public static boolean isHardwareDetected(Context context) {
        FingerprintManager fm = manager(context);
        try {
            return fm != null && fm.isHardwareDetected();
        } catch (Exception ex) {
            return false;
        }
    }

    /** 有硬件且已录入指纹 */
    public static boolean isAvailable(Context context) {
        FingerprintManager fm = manager(context);
        try {
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        } catch (Exception ex) {
            return false;
        }
    }

    public static synchronized void authenticate(Activity activity, final SPFingerprintCallback callback) {
        FingerprintManager fm = manager(activity);
        // With no manager the callback is never invoked.
        if (fm == null) return;
        cancel();
        sCancel = new CancellationSignal();
        // No CryptoObject is passed, so success only says that an enrolled finger matched; no key
        // is unlocked by it.
        fm.authenticate(null, sCancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancellation is not reported as a failure, including the one that cancel()
                // triggers when a new scan replaces this one.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) callback.onFPAuthFailed(errString);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFPAuthFailed("");
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onFPAuthSucceeded();
            }
        }, null);
    }

    public static synchronized void cancel() {
        if (sCancel != null) {
            sCancel.cancel();
            sCancel = null;
        }
    }
}
