/*
 * Builds a TLS SSLContext from the com.ibm.ssl.* entries of a property map, then wraps accepted
 * sockets in server-side SSLSockets. createContext must run before wrap, which takes that context
 * plus the map for each connection. load reads both the key store file and the trust store file.
 */
package zero.network.internal.ssl.channel.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zero.network.internal.ssl.core.Constants;

/**
 * The SSL layer of a chain, built with javax.net.ssl from an SSL channel's com.ibm.ssl.*
 * properties: keyStore/keyStorePassword/keyStoreType, trustStore/trustStorePassword/
 * trustStoreType, clientAuthentication and customTrustManagers. securityLevel is left to the
 * JDK defaults.
 */
public class SSLChannelFactory {

	/**
	 * Prefix of every property key read here; "keyStore" is looked up as com.ibm.ssl.keyStore.
	 */
	private static final String P = "com.ibm.ssl.";

	public SSLContext createContext(Map<?, ?> props) throws IOException, GeneralSecurityException {
		KeyManagerFactory kmf = null;
		if (props.get(P + "keyStore") != null) {
			String pw = (String) props.get(P + "keyStorePassword");
			KeyStore ks = load((String) props.get(P + "keyStore"), (String) props.get(P + "keyStoreType"), pw);
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The store password also serves as the password of the keys inside it; a null
			// password becomes a null char array.
			kmf.init(ks, pw == null ? null : pw.toCharArray());
		}
		TrustManager[] tms = null;
		if (Constants.SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL.equals(props.get(P + "customTrustManagers"))) {
			tms = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} };
		} else if (props.get(P + "trustStore") != null) {
			KeyStore ts = load((String) props.get(P + "trustStore"), (String) props.get(P + "trustStoreType"),
					(String) props.get(P + "trustStorePassword"));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);
			tms = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		// A null array lets SSLContext fall back to the JDK's default key or trust managers; the
		// null SecureRandom picks the default source.
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tms, null);
		return ctx;
	}

	private static KeyStore load(String file, String type, String password) throws IOException, GeneralSecurityException {
		// A missing type falls back to the JDK default keystore type.
		KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(file)) {
			// With a null password the store is loaded without an integrity check.
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}

	/** Puts the server side of TLS over an accepted connection; the handshake runs on first use. */
	public Socket wrap(SSLContext ctx, Socket s, Map<?, ?> props) throws IOException {
		// No already-read bytes are passed, and the final true closes the accepted socket when the
		// SSLSocket is closed.
		SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(s, null, true);
		ssl.setUseClientMode(false);
		// A missing value becomes the string "null" and parses as false; only a case-insensitive
		// "true" makes client certificates required.
		ssl.setNeedClientAuth(Boolean.parseBoolean(String.valueOf(props.get(P + "clientAuthentication"))));
		return ssl;
	}
}
