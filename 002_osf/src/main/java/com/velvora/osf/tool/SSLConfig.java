package com.velvora.osf.tool;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL settings of a socket server or a client, filled as a bean from its properties (unknown
 * keys are ignored by the caller):
 * <ul>
 * <li><code>keyStore</code>, <code>keyStoreType</code> (default JKS), <code>keyStorePassword</code>,
 * <code>keyPassword</code> (default: the key store password) — this side's own key and
 * certificate; no key store means no key of its own;</li>
 * <li><code>trustStore</code>, <code>trustStoreType</code> (default JKS),
 * <code>trustStorePassword</code> — the certificates trusted from the other side; no trust
 * store means the JVM's default trust store;</li>
 * <li><code>protocol</code> (default TLS);</li>
 * <li><code>mutualAuthentication</code> — a server asks for and requires a client
 * certificate.</li>
 * </ul>
 * Store paths are read with {@link ResourceLoader}.
 */
public class SSLConfig {

	private String keyStore;
	private String keyStoreType = "JKS";
	private String keyStorePassword;
	private String keyPassword;
	private String trustStore;
	private String trustStoreType = "JKS";
	private String trustStorePassword;
	private String protocol = "TLS";
	private boolean mutualAuthentication;

	public SSLConfig() {
	}

	public SSLContext getSSLContext() throws Exception {
		KeyManager[] keyManagers = null;
		if (keyStore != null && !keyStore.isEmpty()) {
			KeyStore ks = load(keyStore, keyStoreType, keyStorePassword);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			String pass = keyPassword != null ? keyPassword : keyStorePassword;
			kmf.init(ks, pass == null ? null : pass.toCharArray());
			keyManagers = kmf.getKeyManagers();
		}
		TrustManager[] trustManagers = null;
		if (trustStore != null && !trustStore.isEmpty()) {
			KeyStore ts = load(trustStore, trustStoreType, trustStorePassword);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			trustManagers = tmf.getTrustManagers();
		}
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(keyManagers, trustManagers, new SecureRandom());
		return context;
	}

	private static KeyStore load(String path, String type, String password) throws Exception {
		InputStream in = ResourceLoader.getAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		try {
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(in, password == null ? null : password.toCharArray());
			return ks;
		} finally {
			in.close();
		}
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public boolean isMutualAuthentication() {
		return mutualAuthentication;
	}

	public void setMutualAuthentication(boolean mutualAuthentication) {
		this.mutualAuthentication = mutualAuthentication;
	}
}
