package com.meltatia.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds the trust managers a TLS client uses: the JVM's defaults, and whatever a subclass adds.
 */
public class SSL {

	protected final List<TrustManager> trustManagers = new ArrayList<>();

	public SSL() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			trustManagers.addAll(Arrays.asList(factory.getTrustManagers()));
		} catch (GeneralSecurityException err) {
			throw new IllegalStateException(err);
		}
	}
}
