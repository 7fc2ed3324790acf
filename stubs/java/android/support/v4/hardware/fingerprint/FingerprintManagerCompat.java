// Stand-in for the support library's FingerprintManagerCompat.
package android.support.v4.hardware.fingerprint;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Hands on to the platform FingerprintManager and answers "no hardware" where the platform has none.
 */
@SuppressWarnings("deprecation")
public final class FingerprintManagerCompat {
    private final Context mContext;

    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context);
    }

    private FingerprintManagerCompat(Context context) {
        mContext = context;
    }

    /**
     * There is no SDK-level check here. The support library reports no hardware below API 23,
     * while this stub goes straight to the package manager's fingerprint feature on every level.
     */
    private FingerprintManager platform() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return null;
        }
        return (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isHardwareDetected() {
        FingerprintManager fm = platform();
        return fm != null && fm.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        FingerprintManager fm = platform();
        return fm != null && fm.hasEnrolledFingerprints();
    }

    public void authenticate(CryptoObject crypto, int flags, CancellationSignal cancel,
                             final AuthenticationCallback callback, Handler handler) {
        FingerprintManager fm = platform();
        if (fm == null) {
            return;
        }
        FingerprintManager.CryptoObject platformCrypto = null;
        if (crypto != null) {
            if (crypto.getCipher() != null) {
                platformCrypto = new FingerprintManager.CryptoObject(crypto.getCipher());
            } else if (crypto.getSignature() != null) {
                platformCrypto = new FingerprintManager.CryptoObject(crypto.getSignature());
            } else if (crypto.getMac() != null) {
                platformCrypto = new FingerprintManager.CryptoObject(crypto.getMac());
            }
        }
        android.os.CancellationSignal signal = cancel != null
                ? (android.os.CancellationSignal) cancel.getCancellationSignalObject() : null;
        fm.authenticate(platformCrypto, signal, flags, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                callback.onAuthenticationHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                FingerprintManager.CryptoObject c = result.getCryptoObject();
                CryptoObject wrapped = null;
                if (c != null) {
                    if (c.getCipher() != null) {
                        wrapped = new CryptoObject(c.getCipher());
                    } else if (c.getSignature() != null) {
                        wrapped = new CryptoObject(c.getSignature());
                    } else if (c.getMac() != null) {
                        wrapped = new CryptoObject(c.getMac());
                    }
                }
                callback.onAuthenticationSucceeded(new AuthenticationResult(wrapped));
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        }, handler);
    }

    public static class CryptoObject {
        private final Signature mSignature;
        private final Cipher mCipher;
        private final Mac mMac;

        public CryptoObject(Signature signature) {
            mSignature = signature;
            mCipher = null;
            mMac = null;
        }

        public CryptoObject(Cipher cipher) {
            mCipher = cipher;
            mSignature = null;
            mMac = null;
        }

        public CryptoObject(Mac mac) {
            mMac = mac;
            mCipher = null;
            mSignature = null;
        }

        public Signature getSignature() {
            return mSignature;
        }

        public Cipher getCipher() {
            return mCipher;
        }

        public Mac getMac() {
            return mMac;
        }
    }

    public static final class AuthenticationResult {
        private final CryptoObject mCryptoObject;

        public AuthenticationResult(CryptoObject crypto) {
            mCryptoObject = crypto;
        }

        public CryptoObject getCryptoObject() {
            return mCryptoObject;
        }
    }

    public static abstract class AuthenticationCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
