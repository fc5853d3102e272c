/*
 * Checks a server chain in two stages. The platform's default trust managers must first accept the
 * chain, then the leaf certificate's public key must match one of the pins. Any failure raises
 * CertificateException.
 */
package com.selbero.azimov.services;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only if the system trusts its chain and the server certificate's public key,
 * as the hex of its encoded form, is one of the given keys (comma separated).
 */
public class PublicKeyPinningTrustManager implements X509TrustManager {

	private final String[] mPublicKeys;

	public PublicKeyPinningTrustManager(String publicKeys) {
		// Pins are split on commas. Each one is trimmed and compared without regard to case at
		// check time.
		mPublicKeys = publicKeys.split(",");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not supported");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("Empty certificate chain");

		try {
			// A null KeyStore makes the default factory load the system trust store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// Each default manager must accept the chain. The first one to reject it throws, and
			// the pin check is skipped.
			for (TrustManager tm : tmf.getTrustManagers()) {
				((X509TrustManager) tm).checkServerTrusted(chain, authType);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		}

		// The leaf's encoded key is read as an unsigned number, so leading zero digits disappear.
		// For example, bytes 0A FF give "aff", and pins must be written the same way.
		String encoded = new BigInteger(1, chain[0].getPublicKey().getEncoded()).toString(16);
		for (String key : mPublicKeys) {
			if (key.trim().equalsIgnoreCase(encoded))
				return;
		}
		// Reached when no pin matched the leaf key, even though the system accepted the chain.
		throw new CertificateException("Server public key is not pinned");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
