package zero.network.internal.ssl.core;

/**
 * Property values are compared to these with equals, so they must match exactly.
 */
public interface Constants {
	/** Value of com.ibm.ssl.customTrustManagers that makes the SSL layer trust every certificate. */
	String SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL = "zero.network.internal.ssl.core.AcceptAllTrustManager";
}
