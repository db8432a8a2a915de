package zero.core.connection.transports.impl.http;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.ChannelLoader;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.network.external.channel.framework.FlowType;
import zero.network.internal.http.channel.outbound.impl.HttpOutboundChannelFactory;
import zero.network.internal.ssl.channel.impl.SSLChannelFactory;
import zero.network.internal.ssl.core.Constants;
import zero.network.internal.tcp.channel.impl.TCPChannelFactory;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.channel.framework.VirtualConnectionFactory;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;

/**
 * <code>HttpTransportChannelChain</code> manages building the channel chain used by the HTTP
 * transport.
 */
public class HttpTransportChannelChain {
	private static final String CLASS_NAME = HttpTransportChannelChain.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages");

	private static final String PREFIX = "HttpChannelTransport.";
	
	private static final String BASIC_CHAIN_NAME = PREFIX + "Basic";
	private static final String SECURE_CHAIN_PREFIX = PREFIX + "Secure.";

	// TCP channel
	private static final String TCP_CHANNEL_NAME = PREFIX + "Channel.Tcp";
	// HTTP channel
	private static final String HTTP_CHANNEL_NAME = PREFIX + "Channel.Http";
	// SSL channel (non-default)
	private static final String SSL_CHANNEL_PREFIX = PREFIX + "Channel.SSL.";

	// sentinel value for default SSL configuration
	private static final String DEFAULT_SSL_CONFIG = "defaultConfig";

	/**
	 * Returns the channel framework from the global context. If it has not been
	 * created, then go create it.
	 */
	private static ChannelFramework getChannelFramework() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getChannelFramework", "ENTRY");
		}
		
		// The framework is read from the global context first; only when absent is a new one
		// built.
		ChannelFramework result = (ChannelFramework)GlobalContext.zget("/config/channelFramework", null);
		
		if (result == null) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getChannelFramework", "starting ChannelFramework");
			}
			ChannelLoader loader = new ChannelLoader();
			// The loader is told to leave its HTTP and HTTPS listeners off, since this framework
			// is used for outbound chains.
			loader.setHttpDisabled();
			loader.setHttpsDisabled();
			result = loader.createChannelFramework();
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getChannelFramework", "EXIT result:{0}", new Object[]{result});
		}
		return result;
	}

	/**
	 * Return a <code>VirtualConnectionFactory</code> based on outbound
	 * communication protocol requested by the caller. A null
	 * <code>httpsConfig</code> selects the plain HTTP chain; otherwise it names
	 * the HTTPS configuration used to build a secure chain.
	 * 
	 * @throws ChannelFrameworkException
	 * @throws ConnectionException
	 */
	private synchronized static VirtualConnectionFactory getConnectionFactory(String httpsConfig) throws ChannelFrameworkException, ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "ENTRY httpsConfig:{0}", new Object[] { httpsConfig });
		}
		ChannelFramework channels = getChannelFramework();

		// Check if basic channel chain is configured already
		if (channels.getChain(BASIC_CHAIN_NAME) == null) {
			// Add TCP channel
			channels.addChannel(TCP_CHANNEL_NAME, TCPChannelFactory.class, new HashMap<Object, Object>());

			// Add HTTP channel
			
			// force allowRetries = false in channel config
			Map<Object, Object> httpProps = new HashMap<Object, Object>(); 
			// Passed to the HTTP outbound channel as its allowRetries setting.
			httpProps.put("allowRetries", "false");
			channels.addChannel(HTTP_CHANNEL_NAME, HttpOutboundChannelFactory.class, httpProps);

			// Add basic outbound channel chain
			channels.addChain(BASIC_CHAIN_NAME, FlowType.OUTBOUND, new String[]
			                                                                  { HTTP_CHANNEL_NAME,
			                                                                    TCP_CHANNEL_NAME });
		}

		// Each HTTPS configuration name gets its own chain and SSL channel, for example "x" gives
		// chain HttpChannelTransport.Secure.x and channel HttpChannelTransport.Channel.SSL.x.
		String chainName = (httpsConfig == null) ? BASIC_CHAIN_NAME : SECURE_CHAIN_PREFIX+httpsConfig;
		// Add secure channel chain, if needed
		if ( httpsConfig != null && channels.getChain(chainName) == null) {
			
			// Order matters in the chain below: HTTP on top, SSL in the middle, TCP at the bottom,
			// matching the basic chain with SSL inserted.
			String sslChannelName = SSL_CHANNEL_PREFIX+httpsConfig;
			// Add SSL channel
			Map<String,Object> httpsConfigMap = getHttpsConfig(httpsConfig);

			HashMap<Object, Object> sslProps = new HashMap<Object, Object>();
			
			// Trust store file
			String trustStore = getStringValue(httpsConfigMap, "trustStore");
			// The three trust store settings are all required; the first one missing stops the
			// build before any channel is added.
			if (trustStore == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStore");
				throw new ConnectionException("Trust store not supplied for "+httpsConfig);
			}
			// Trust store password
			String trustStorePassword = getStringValue(httpsConfigMap, "trustStorePassword");
			if (trustStorePassword == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStorePassword");
				throw new ConnectionException("Trust store password not supplied for "+httpsConfig);
			}
			// Trust store type
			String trustStoreType = getStringValue(httpsConfigMap, "trustStoreType");
			if (trustStoreType == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStoreType");
				throw new ConnectionException("Trust store type not supplied for "+httpsConfig);
			}
			
			sslProps.put("com.ibm.ssl.trustStore", trustStore);
			// Both passwords are stored encoded and are decoded with XOREncoder just before being
			// handed to the SSL channel.
			sslProps.put("com.ibm.ssl.trustStorePassword", XOREncoder.decode(trustStorePassword));
			sslProps.put("com.ibm.ssl.trustStoreType", trustStoreType);
			
			// Disable trust verification?
			boolean disableTrustVerification = getBooleanValue(httpsConfigMap, "disableTrustVerification");
			// Only a value that parses as true enables this; a missing value or any other text
			// leaves trust verification on.
			if (disableTrustVerification) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getConnectionFactory", "disabling trust verification");
				}
				sslProps.put("com.ibm.ssl.customTrustManagers", Constants.SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL);
			}

			// key store file, if present
			String keyStore = getStringValue(httpsConfigMap, "keyStore");
			// A key store is optional, but once given its password and type become required.
			if (keyStore != null) {
				String keyStorePassword = getStringValue(httpsConfigMap, "keyStorePassword");
				if (keyStorePassword == null) {
					logMissingHTTPSParameter(httpsConfig, "keyStorePassword");
					throw new ConnectionException("Key store password not supplied for "+httpsConfig);
				}
				String keyStoreType = getStringValue(httpsConfigMap, "keyStoreType");
				if (keyStoreType == null) {
					logMissingHTTPSParameter(httpsConfig, "keyStoreType");
					throw new ConnectionException("Key store type not supplied for "+httpsConfig);
				}
				
				sslProps.put("com.ibm.ssl.keyStore", keyStore);
				sslProps.put("com.ibm.ssl.keyStorePassword", XOREncoder.decode(keyStorePassword));
				sslProps.put("com.ibm.ssl.keyStoreType", keyStoreType);
			}
			
			channels.addChannel(sslChannelName, SSLChannelFactory.class, sslProps);

			// Add SSL outbound channel chain
			channels.addChain(chainName, FlowType.OUTBOUND, new String[]
			                                                    { HTTP_CHANNEL_NAME,
			                                                      sslChannelName,
			                                                      TCP_CHANNEL_NAME });
		}
		VirtualConnectionFactory result = channels.getOutboundVCFactory(chainName);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "EXIT result:{0}", new Object[] { result });
		}
		return result;
	}

	/**
	 * Helper to log when a required HTTPS parameter is missing
	 * 
	 * @param configName - configuration name
	 * @param parameterName - trustStore, trustStorePassword, etc.
	 */
	private static void logMissingHTTPSParameter(String configName, String parameterName) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConnectionFactory", "CWPZC1178", new Object[] { configName, parameterName });
	}
	
	/**
	 * @param httpsConfig - name of this HTTPS configuration
	 * @return Corresponding Map
	 * @throws ConnectionException thrown if configuration is not set or not a map
	 */
	private static Map<String,Object> getHttpsConfig(String httpsConfig) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHttpsConfig", "ENTRY httpsConfig:{0}", new Object[] { httpsConfig });
		}
		// load connection/https/httpsConfig properties
		Object configObj = GlobalContext.zget("/config/connection/https/"+httpsConfig);
		// check if Map
		if (configObj instanceof Map) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHttpsConfig", "EXIT configObj:{0}", new Object[] { configObj });
			}
			// Unchecked cast; keys are assumed to be strings because lookups below use string
			// names.
			return (Map) configObj;
		}
		
		// oops, configuration was not present or not a map
		if (configObj != null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHttpsConfig", "CWPZC1183", new Object[] { httpsConfig, configObj });
			throw new ConnectionException("HTTPS configuration should be a map: "+httpsConfig);
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHttpsConfig", "CWPZC1179", new Object[] { httpsConfig });
			throw new ConnectionException("HTTPS configuration not found: "+httpsConfig);
		}
	}

	/**
	 * @param map - the map
	 * @param key - name of the property to retrieve
	 * @return String value of this property
	 */
	private static String getStringValue(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Non-string values are turned into strings with toString, so numbers or booleans in the
		// configuration also work.
		return value == null ? null : value.toString();
	}

	/**
	 * @param map - map
	 * @param key - name of the property to retrieve
	 * @return boolean value based on true or false value
	 */
	private static boolean getBooleanValue(Map<String, Object> map, String key) {
		String value = getStringValue(map, key);
		return value == null ? false : Boolean.parseBoolean(value);
	}

	/**
	 * @throws ChannelFrameworkException
	 * @throws ConnectionException
	 */
	public static OutboundVirtualConnection createOutboundConnection(HttpTransportAddress httpAddress, String httpsConfig) throws ChannelFrameworkException, ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createOutboundConnection", "ENTRY httpAddress:{0} httpsConfig:{1}", new Object[] { httpAddress, httpsConfig });
		}
		// check protocol
		Object protocol = GlobalContext.zget("/connection/request/protocol/_name", "http");
		if ( !httpAddress.getProtocol().equals(protocol)) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1175", new Object[] { protocol, httpAddress });
			throw new ConnectionException("Configured protocol "+protocol+" doesn't match address: "+httpAddress);
		}

		VirtualConnectionFactory connectionFactory;
		if ("http".equals(protocol)) {
			// make sure we don't have a httpsConfig
			if (httpsConfig != null) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1177", new Object[] { "https", "httpsConfig" });
				throw new ConnectionException("HTTPS configuration cannot be applied to HTTP");
			}
			connectionFactory = getConnectionFactory(null);
		}
		else if ("https".equals(protocol)) {
			if (httpsConfig == null) {
				// With no configuration name, https uses the fixed name "defaultConfig", so that
				// configuration must exist under /config/connection/https.
				connectionFactory = getConnectionFactory(DEFAULT_SSL_CONFIG);
			} else {
				connectionFactory = getConnectionFactory(httpsConfig);
			}
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1174", protocol);
			throw new ConnectionException("Unsupported protocol: "+protocol);
		}

		OutboundVirtualConnection result = (OutboundVirtualConnection)connectionFactory.createConnection();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createOutboundConnection", "EXIT result:{0}", result);
		}
		return result;
	}
}
