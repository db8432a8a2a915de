package zero.connection.jms.config;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Base class for managing JMS connections.
 * <p>
 * Connection configuration is read from the global context during first initialization.
 * </p>
 */
public abstract class AbstractConfigManager {

	private static String CLASS_NAME = AbstractConfigManager.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

	/** Flag to indicate that connections should be pooled. */
	public static final String CONNECTIONS_POOLED = "connectionsPooled";
	/** Property indicating the pool size. */
	public static final String POOL_SIZE = "poolSize";
	/** Property indicating the pool expiry time. */
	public static final String POOL_EXPIRY_TIME = "poolExpiryTime";

	/** The read-only global context key under which all connection configuration is stored in the global context as a nested map, keyed by connection name. */
	private String globalContextKey = null;
	/** The managed connections. */
	private Map<String, ConnectionConfig> connectionConfigs = new HashMap<String, ConnectionConfig>();

	/**
	 * Base class for a managed connection.
	 * <p>
	 * Connection configuration is read during first initialization.
	 * </p>
	 */
	public abstract class ConnectionConfig {

		/** The read-only name of the configuration and its connection. */
		private String connectionName;

		/** Flag to indicate that connections should be pooled. */
		private boolean isConnectionsPooled;
		/** Pooling attribute indicating the maximum pool size for a connection. */
		private int poolSize;
		/** Pooling attribute indicating when a pooled connection is considered expired. */
		private int expiryTime;

		/** Default connection factory for destinations within the configuration. */
		private PoolingAwareConnectionFactory connectionFactory;

		/**
		 * Constructor the specified connection.
		 * 
		 * @param name of the connection and configuration
		 * @param silentIfMissing suppress the error message if the configuration is not found
		 * @throws ConnectionException if the configuration could not be created.
		 */
		protected ConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
			connectionName = name;
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionConfig", "this:{0}", this);
			}
			// Configuration for this connection is the nested map stored at "<manager
			// key>/<name>", e.g. "/config/connection/jms/myConn".
			Object config = GlobalContext.zget(globalContextKey + "/" + name, null);

			// Only a Map is accepted; a present value of any other type is always reported, while
			// a missing value is reported unless silentIfMissing is set, and both cases throw.
			if (config instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> configMap = (Map<String, Object>) config;

				// Read core attributes
				isConnectionsPooled = readBooleanProperty(configMap, CONNECTIONS_POOLED, true); // By default pooling is enabled.
				// Pool size and expiry are read even when pooling is disabled, so an unparsable
				// value fails construction regardless of connectionsPooled.
				poolSize = readIntegerProperty(configMap, POOL_SIZE, PoolingAwareConnectionFactory.DEFAULT_POOL_SIZE);
				expiryTime = readIntegerProperty(configMap, POOL_EXPIRY_TIME, PoolingAwareConnectionFactory.DEFAULT_CONNECTION_EXPIRY_TIME);

				// Create derived config
				buildConfig(name, configMap);

				// Only perform lazy creation of the connection for primary configuration.
				// Resources are created for connection definitions such as queues and topics on demand.

			} else {
				// Couldn't retrieve map
				if (config != null) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZA2088", name, config);
					throw new ConnectionException("Connection configuration for " + name + " is not a valid map. Value: " + config);
				} else {
					if (!silentIfMissing) {
						LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZA2083", name, globalContextKey);
					}
					// Thrown even when silentIfMissing is set; the flag only suppresses the log
					// message, letting callers probe for optional configurations.
					throw new ConnectionException("No connection configuration for " + name + " defined.");
				}
			}
		}

		/** @see java.lang.Object#toString() */
		@Override
		public String toString() {
			return "ConnectionConfig{" + connectionName + "}";
		}

		/**
		 * Returns the name of the connection and configuration.
		 * 
		 * @return the name of the connection and configuration.
		 */
		public String getName() {
			return connectionName;
		}

		/**
		 * Builds the configuration.
		 * 
		 * @param name of the connection and configuration
		 * @param configMap configuration data for the connection under the primary configuration
		 * @throws ConnectionException if the configuration could not be created.
		 */
		protected abstract void buildConfig(String name, Map<String, Object> configMap) throws ConnectionException;

		/**
		 * Builds the connection factory for this connection.
		 * 
		 * @return the default connection factory.
		 * @throws ConnectionException if the factory could not be built.
		 * @throws JMSException if the factory could not be retrieved due to a provider error.
		 */
		protected abstract ConnectionFactory buildConnectionFactory() throws ConnectionException, JMSException;

		/**
		 * Returns the connection factory for the connection.
		 * 
		 * @return the connection factory for this connection.
		 * @throws JMSException if the factory could not be retrieved due to a provider error.
		 */
		public synchronized PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "ENTRY this:{0}", this);
			}

			// The factory is created lazily on first request and then shared; the method is
			// synchronized so concurrent callers never build two factories.
			if (connectionFactory == null) {
				// Pooled factories take the configured size and expiry; otherwise the two-argument
				// constructor with false is used and the pooling values are ignored.
				connectionFactory = (isConnectionsPooled) ? new PoolingAwareConnectionFactory(buildConnectionFactory(), poolSize, expiryTime)
						: new PoolingAwareConnectionFactory(buildConnectionFactory(), false);
			}

			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "EXIT this:{0} connectionFactory:{1}", this, connectionFactory);
			}
			return connectionFactory;
		}

		/**
		 * Helper method to retrieve a required property from a configuration map.
		 * 
		 * @param configMap to retrieve the property from
		 * @param property to be retrieved
		 * @return the property value.
		 * @throws ConnectionException if the property is missing
		 */
		protected String readRequiredProperty(Map<String, Object> configMap, String property) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readRequiredProperty", "CWPZA2084", property, connectionName, globalContextKey);
				throw new ConnectionException("Property " + property + " not supplied for connection configuration, " + connectionName + ".");
			}
			// Any non-null value is accepted and converted with toString, so an empty string
			// counts as supplied.
			return result.toString();
		}

		/**
		 * Helper method to retrieve an integer property from a configuration map.
		 * 
		 * @param configMap to retrieve the property from
		 * @param property to be retrieved
		 * @param defaultValue value to be used by default
		 * @return the integer property value.
		 * @throws ConnectionException if the property is not a valid integer
		 */
		protected int readIntegerProperty(Map<String, Object> configMap, String property, int defaultValue) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) {
				return defaultValue;
			} else {
				try {
					// Parsing goes through toString, so both Integer values and numeric strings
					// work; surrounding whitespace makes parseInt fail.
					return Integer.parseInt(result.toString());
				} catch (NumberFormatException e) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readIntegerProperty", "CWPZA2087", property, connectionName, globalContextKey);
					throw new ConnectionException("Property " + property + " invalid for connection configuration, " + connectionName + ".");
				}
			}
		}

		/**
		 * Helper method to retrieve a boolean property from a configuration map.
		 * 
		 * @param configMap to retrieve the property from
		 * @param property to be retrieved
		 * @param defaultValue value to be used by default
		 * @return the boolean property value.
		 * @throws ConnectionException if the property is neither "true" nor "false"
		 */
		protected boolean readBooleanProperty(Map<String, Object> configMap, String property, boolean defaultValue) throws ConnectionException {
			Object result = configMap.get(property);
			if (result == null) {
				return defaultValue;
			} else {
				// Whitespace is trimmed but the match is case-sensitive: " true " is accepted,
				// "TRUE" throws.
				String trimmed = result.toString().trim();
				if ("true".equals(trimmed)) {
					return true;
				} else if ("false".equals(trimmed)) {
					return false;
				} else {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readBooleanProperty", "CWPZA2087", property, connectionName, globalContextKey);
					throw new ConnectionException("Property " + property + " invalid for connection configuration, " + connectionName + ".");
				}
			}
		}

	}

	/**
	 * Constructor for a connection configuration manager.
	 * 
	 * @param key to the global context under which the connection configuration is stored.
	 */
	public AbstractConfigManager(String key) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "AbstractConfigManager", "this:{0} globalContextKey:{1}", this, key);
		}
		globalContextKey = key;
	}

	/**
	 * Creates a connection configuration.
	 * 
	 * @param name the name of the configuration
	 * @param silentIfMissing prevent error messages if configuration is not found
	 * @return the new connection configuration.
	 * @throws ConnectionException if the config could not be created.
	 */
	protected abstract ConnectionConfig createConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException;

	/**
	 * Returns the connection configuration with the specified name, creating and caching it on first use.
	 * 
	 * @param name the name of the configuration
	 * @param silentIfMissing prevent error messages if configuration is not found
	 * @return the connection configuration.
	 * @throws ConnectionException if the config could not be created.
	 */
	public synchronized ConnectionConfig getConnectionConfig(String name, boolean silentIfMissing) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionConfig", "ENTRY this:{0} name:{1}", this, name);
		}

		// Failed creations are never cached, so a missing configuration is retried and rethrown on
		// every call.
		ConnectionConfig config = connectionConfigs.get(name);
		if (config == null) {
			config = createConnectionConfig(name, silentIfMissing);
			connectionConfigs.put(name, config);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionConfig", "ENTRY this:{0} config:{1}", this, config);
		}

		return config;
	}
}
