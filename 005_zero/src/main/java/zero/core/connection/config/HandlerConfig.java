package zero.core.connection.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;

/**
 * Handler configuration information.
 *
 */
public class HandlerConfig {
    private static final String CLASS_NAME = HandlerConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, 
            Connection.class.getPackage().getName() + ".messages");
    private String destinationName;
    private String className;
    private Map<String, Object> config;

    /**
     * Construct with the given parent destination and configuration map.
     *
     * @param parent    destination configuration owning this handler
     * @param configMap configuration map
     * @throws ConnectionException invalid configuration
     */
    protected HandlerConfig(DestinationConfig parent, Map<String, Object> configMap) throws ConnectionException {
        // Only the name is read, because the parent is still being constructed.
        destinationName = parent.getName();
        Object classObject = configMap.get(DestinationConfig.CLASS);
        // The class entry is required; a non-string value is used in its toString form.
        if (classObject == null) {
        	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "HandlerConfig", "CWPZC1135", new Object[] { destinationName, DestinationConfig.CLASS });
			throw new ConnectionException("Handler class name not specified for destination: " + destinationName);        
        } else {
        	className = classObject.toString();
        }
        // A single trailing ".class" is removed, e.g. "a.b.Handler.class" becomes "a.b.Handler" (6
        // characters cut).
        if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - 6);
        }
        Object handlerConfig = configMap.get(DestinationConfig.CONFIG);
        if (handlerConfig != null && !(handlerConfig instanceof Map)) {
        	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "HandlerConfig", "CWPZC1136", new Object[] { destinationName, DestinationConfig.CONFIG });
			throw new ConnectionException("Handler configuration invalid for destination: " + destinationName);
        }
        // A missing config stays null; otherwise an unmodifiable copy is kept. No protocol check
        // applies, unlike connection configuration.
        config = DestinationConfig.lockConfigMap((Map<String, Object>)handlerConfig);
    }

    /**
     * Display string for handler configuration.
     * 
     * @return Display string
     */
    public String toString() {
        return "HandlerConfig{" + className + ", " + config +"}";
    }

    /**
     * @return the implementation class name of the handler object
     */
    public String getImplementationClassName() {
        return className;
    }

    /**
     * @return the handler configuration map
     */
    public Map<String, Object> getConfig() {
        return config;
    }
}
