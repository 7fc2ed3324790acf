/*
 * Sets up TLS trust for the app's servers from X.509 certificates stored in the assets. initAll
 * makes a process-wide default for HttpsURLConnection that accepts what the system trusts and,
 * failing that, what the bundled certificates trust. get builds an Apache HTTP socket factory from
 * a keystore holding one named asset certificate.
 */
package com.sina.merp.helper;

import android.content.Context;

import com.sina.merp.MerpApplication;
import com.sina.merp.view.widget.web.logical.HttpController;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the app's own servers, whose certificates ship as ".cer" files in the assets.
 */
public class SSLTrustHelper {

	private static final String CERT_SUFFIX = ".cer";

	/**
	 * Lets HttpsURLConnection trust the certificates in the assets as well as the system's.
	 */
	public static void initAll(Context context) {
		try {
			KeyStore keyStore = newKeyStore();
			// Only the top level of the assets is listed; certificates in subfolders are not
			// picked up.
			String[] names = context.getAssets().list("");
			if (names != null) {
				for (String name : names) {
					if (name.endsWith(CERT_SUFFIX)) {
						addCertificate(context, keyStore, name);
					}
				}
			}
			// Passing a null keystore makes the factory use the system's installed certificate
			// authorities.
			final X509TrustManager system = trustManager(null);
			final X509TrustManager own = trustManager(keyStore);
			X509TrustManager both = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					system.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// The system check runs first, and the bundled certificates are tried only
					// when it rejects the chain; if they reject it too, their exception reaches
					// the caller.
					try {
						system.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						own.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// Only the system issuers are reported, even though bundled ones are also
					// accepted.
					return system.getAcceptedIssuers();
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{both}, null);
			// This replaces the default only for HttpsURLConnection instances made afterwards.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			// Any failure, such as an unreadable certificate, leaves the earlier default in place.
			e.printStackTrace();
		}
	}

	/**
	 * A socket factory for the Apache HTTP client that trusts only the certificate in the named
	 * asset.
	 */
	public static SSLSocketFactory get(String assetCert) throws Exception {
		Context context = MerpApplication.getContext();
		KeyStore keyStore = newKeyStore();
		addCertificate(context, keyStore, assetCert);
		// HttpController.SSLSocketFactoryImp receives a keystore holding only this one
		// certificate.
		return new HttpController.SSLSocketFactoryImp(keyStore);
	}

	private static KeyStore newKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		return keyStore;
	}

	private static void addCertificate(Context context, KeyStore keyStore, String assetName) throws Exception {
		InputStream in = context.getAssets().open(assetName);
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// The asset name serves as the alias, so every file gets its own entry and adding the
			// same name twice replaces the entry.
			keyStore.setCertificateEntry(assetName, factory.generateCertificate(in));
		} finally {
			in.close();
		}
	}

	private static X509TrustManager trustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		// Thrown when the platform offers no X.509 trust manager; initAll's catch turns this into
		// a skipped setup.
		throw new IllegalStateException("no X509TrustManager");
	}
}
