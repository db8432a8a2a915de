package zero.core.connection.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;

/**
 * Configuration information for a connection
 *
 */
public class ConnectionConfig {
    private static final String CLASS_NAME = ConnectionConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, 
            Connection.class.getPackage().getName() + ".messages");
    private String destinationName;
    private String protocol;
    private Map<String, Object> config;
    private String target;
    private String operation;

    /**
     * Construct with the given parent destination and configuration map.
     *
     * @param parent    destination configuration owning this connection
     * @param configMap configuration map
     * @throws ConnectionException
     *             bad configuration
     */
    protected ConnectionConfig(DestinationConfig parent, Map<String, Object> configMap) throws ConnectionException {
        // Only the name is read from the parent, which is still being constructed when this runs;
        // its name is assigned before this constructor is called.
        destinationName = parent.getName();
        // A missing key leaves the field null, and a non-string value is kept in its toString
        // form.
        Object protocolObject = configMap.get(DestinationConfig.PROTOCOL);
        if (protocolObject != null) {
            protocol = protocolObject.toString();
        }
        Object targetObject = configMap.get(DestinationConfig.TARGET);
        if (targetObject != null) {
            target = targetObject.toString();
        }
        Object operationObject = configMap.get(DestinationConfig.OPERATION);
        if (operationObject != null) {
            operation = operationObject.toString();
        }
        Object protocolConfig = configMap.get(DestinationConfig.CONFIG);
        if (protocolConfig != null && !(protocolConfig instanceof Map)) {
        	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZC1133", new Object[] { destinationName, DestinationConfig.CONFIG });
			throw new ConnectionException("Invalid protocol configuration for destination: " + destinationName);
        }
        // A missing config stays null; otherwise the map is replaced by a recursively unmodifiable
        // copy, so later changes to the source map are not seen here.
        config = DestinationConfig.lockConfigMap((Map<String, Object>)protocolConfig);
        // A config map, even an empty one, needs a protocol to interpret it, but a protocol with
        // no config is accepted.
        if (config != null && protocol == null) {
        	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZC1134", new Object[] { destinationName, DestinationConfig.CONFIG, DestinationConfig.PROTOCOL });
			throw new ConnectionException("Protocol name not specified for destination: " + destinationName);
        }
    }

    /**
     * Display string for connection configuration.
     * 
     * @return Display string
     */
    public String toString() {
        return "ConnectionConfig{" + target + ", " + operation + ", " + protocol + ", " + config +"}";
    }

    /**
     * @return the target value for connections using the configuration
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return get the operation being used for connections using the configuration
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @return the protocol being used for connections using the configuration
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the protocol configuration map
     */
    public Map<String, Object> getConfig() {
        return config;
    }
}
