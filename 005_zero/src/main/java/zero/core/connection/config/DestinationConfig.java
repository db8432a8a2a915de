package zero.core.connection.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Destination configuration information
 *
 */
public class DestinationConfig {
    private static final String CLASS_NAME = DestinationConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, 
            Connection.class.getPackage().getName() + ".messages");
    public static final String HANDLERS = "handlers";
    public static final String CONFIG = "config";
    public static final String CLASS = "class";
    public static final String CONNECTION = "connection";
    public static final String PROTOCOL = "protocol";
    public static final String OPERATION = "operation";
    public static final String TARGET = "target";
    /** Map of destinations by normalised name */
    private static HashMap<String, DestinationConfig> destinations;

    private String name;
    /** handler configurations */
    private List<HandlerConfig> handlers = new ArrayList<>();
    /** connection configuration */
    private ConnectionConfig connectionConfig;

    /**
     * Construct with the given name and configuration map.
     *
     * @param name         destination name
     * @param configMap configuration map
     * @throws ConnectionException
     *             bad configuration
     */
    @SuppressWarnings("unchecked")
	protected DestinationConfig(String name, Map<String, Object> configMap) throws ConnectionException {
        if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "DestinationConfig", "name:{0} configMap:{1}", new Object[] { name, configMap });
        }
        // This must be set before the connection and handler configurations are built, because
        // their constructors read this name.
        this.name = name;
        Object connection = configMap.get(CONNECTION);
        if (connection != null) {
            if (!(connection instanceof Map)) {
            	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", "CWPZC1132", new Object[] { name, CONNECTION });
    			throw new ConnectionException("Invalid connection configuration for destination: " + name);
            }
            // With no connection entry, the connection configuration stays null.
            connectionConfig = new ConnectionConfig(this, (Map<String, Object>) connection);
        }
        Object handlerMapList = configMap.get(HANDLERS);
        if (handlerMapList != null) {
        	if (!(handlerMapList instanceof List)) {
            	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", "CWPZC1137", new Object[] { name, HANDLERS });
    			throw new ConnectionException("Handler configuration list invalid for destination: " + name);
        	} else {
        		// Handlers keep their list order, and an empty list gives no handlers. One bad
        		// entry fails the whole destination.
        		for (Object handlerMap : (List<Object>)handlerMapList) {
        			if (handlerMap == null || !(handlerMap instanceof Map)) {
                    	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", "CWPZC1138", new Object[] { name, HANDLERS });
            			throw new ConnectionException("Handler configuration invalid for destination: " + name);
        			}
                    handlers.add(new HandlerConfig(this, (Map<String, Object>)handlerMap));
        		}
        	}
        }
    }

    /**
     * Display string for destination configuration.
     * 
     * @return Display string
     */
    public String toString() {
        return "DestinationConfig{" + name + ", " + handlers + ", " + connectionConfig  +"}";
    }

    /**
     * @return the destination name
     */
    public String getName() {
        return name;
    }

    /**
     * @return handler configurations
     */
    public List<HandlerConfig> getHandlers() {
        return handlers;
    }

    /**
     * @return connection configuration
     */
    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Find configuration for the given destination name, normalising as needed.
     * If none found, return null.  If multiple found, return most specific.
     * A target may be a complete destination name, or a "*" name is allowed.
     *
     * @param target the destination
     * @return configurations for the destination, or null if none
     * @throws ConnectionException problem building configurations
     */
    public static synchronized DestinationConfig findDestination(String target) throws ConnectionException {
        // The target must be non-null and non-empty, because normalisation reads its last
        // character before any URL parsing.
        if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "findDestination", "ENTRY target:{0}", target);
        }
        DestinationConfig result = null;
		buildDestinations();
		String normalisedTarget = normaliseTargetURL(target);
		// An exact match on the normalised name wins over any wildcard entry.
		result = destinations.get(normalisedTarget);
		if (result == null) {
			int longestWildcard = 0;
			for(Map.Entry<String, DestinationConfig> entry : destinations.entrySet()) {
				int lastNameCharIndex;
				String name = entry.getKey();
				if ((lastNameCharIndex = name.length() - 1) >= longestWildcard 
						&& (name.charAt(lastNameCharIndex) == '*')
						&& normalisedTarget.startsWith(name.substring(0, lastNameCharIndex))) {
					result = entry.getValue();
					longestWildcard = lastNameCharIndex;
				}
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "findDestination", "EXIT result:{0}", result);
        }
		return result;
   }

    /**
     * The next lookup re-reads the destinations from the global configuration.
     */
    public static synchronized void resetDestinationConfigurations() {
        destinations = null;
    }

	/**
	 * Build configurations if not already done.
	 * 
	 * @throws ConnectionException problem building configurations
	 */
	@SuppressWarnings("unchecked")
	private static synchronized void buildDestinations() throws ConnectionException {
		if (destinations == null) {
			HashMap<String, DestinationConfig> built = new HashMap<String, DestinationConfig>();
			// With no destinations configured the map stays empty, and every lookup returns null.
			Object destinationMap = GlobalContext.zget("/config/" + CONNECTION + "/destinations", null);
			if (_logger.isLoggable(Level.FINEST)) {
	        	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "buildDestinations", "destinationMap:{0}", destinationMap);
	        }
			if (destinationMap != null) {
				if (!(destinationMap instanceof Map)) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildDestinations", "CWPZC1131", "/config/connection/destinations");
					throw new ConnectionException("/config/connection/destinations must be a map.");
				}
				for (Map.Entry<String, Object> entry : ((Map<String, Object>)destinationMap).entrySet()) {
					String name = entry.getKey();
					Object destination = entry.getValue();
					if (destination instanceof Map) {
						DestinationConfig config = new DestinationConfig(name, (Map<String, Object>) destination);
						built.put(normaliseTargetURL(config.getName()), config);
					} else {
						LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildDestinations", "CWPZC1139", new Object[] { name, destination });
						throw new ConnectionException("Individual connection destination configuration for " + name + ": " + destination);
					}
				}
			}
			destinations = built;
		}
	}

	/**
	 * Normalise a URL used as a destination name. Ensure port specified, to standardise on default port. Strip off
	 * trailing "*" to allow for URL parsing.
	 *
	 * @param target destination name
	 * @return normalised destination name, or given destination if not a URL
	 */
	protected static String normaliseTargetURL(String target) {
		if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "normaliseTargetURL", "ENTRY target:{0}", target);
        }
		String result = null;
		boolean hasWildcard;
		int lastChar;
		try {
			lastChar = target.length() - 1;
			hasWildcard = target.charAt(lastChar) == '*';
			URL targetURL = new URL(hasWildcard ? target.substring(0, lastChar) : target);
			int targetPort = targetURL.getPort();
			// Making the default port explicit lets URLs with and without it compare equal. Only
			// protocol, host, port and file (path plus query) are kept, so user info and any
			// fragment are dropped. A protocol with no default port leaves the port out.
			URL normalisedURL = new URL(targetURL.getProtocol(), targetURL.getHost(),
					targetPort == -1 ? targetURL.getDefaultPort() : targetPort, targetURL.getFile());
			result = normalisedURL.toExternalForm() + (hasWildcard ? "*" : "");
		} catch (MalformedURLException e) {
			// Names that are not URLs, or that use an unknown protocol, are kept unchanged,
			// including any trailing "*".
			result = target;
		}
		if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "normaliseTargetURL", "EXIT result:{0}", result);
        }
		return result;
	}

    /**
     * Convert any maps in a configuration map to unmodifiable maps,
     * recursively.
     * 
     * @param configMap Configuration map
     * @return Unmodifiable copy of configMap, or null
     */
    protected static Map<String, Object> lockConfigMap(Map<String, Object> configMap) {
    	if (configMap == null) {
    		return null;
    	}
        // This builds a fresh map, so later changes to the source are not seen; key order is not
        // kept.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            result.put(entry.getKey(), lockConfigObject(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Convert any lists in a list in configuration to unmodifiable lists,
     * recursively.
     * 
     * @param configList Configuration list
     * @return Unmodifiable copy of configList, or null
     */
    protected static List<Object> lockConfigList(List<Object> configList) {
    	if (configList == null) {
    		return null;
    	}
        List<Object> result = new ArrayList<Object>();
        for (Object entry : configList) {
            result.add(lockConfigObject(entry));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Convert any lists and maps in a value in configuration into 
     * unmodifiable lists and maps as appropriate, recursively. 
     * 
     * @param value Value to inspect
     * @return Unmodified value or unmodifiable collection
     */
    @SuppressWarnings("unchecked")
    protected static Object lockConfigObject(Object value) {
        // Only maps and lists are copied and locked; every other value, including other
        // collections and arrays, is shared as it is.
        if (value instanceof Map<?, ?>) {
            return lockConfigMap((Map<String, Object>)value);
        } else if (value instanceof List<?>) {
            return lockConfigList((List<Object>) value);
        } else {
            return value;
        }
    }
}
