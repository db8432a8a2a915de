package zero.core.context.zones;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.zones.support.RootZoneHandler;
import zero.core.logging.LogHelper;

/**
 * This class is used as a proxy for getting zone handler objects. 
 * 
 */
public class ZoneRegistry {
	private static final String CLASS_NAME = ZoneRegistry.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	private Map<String, ZoneHandler> _handlerMap = null;
	private boolean _isInitialized = false;

	public ZoneRegistry() {
		_handlerMap = new ConcurrentHashMap<String, ZoneHandler>();
		// The root and config zones are always present, since config is needed to find every other
		// handler.
		_handlerMap.put("", new RootZoneHandler(this));
		_handlerMap.put("config", new ConfigZoneHandler());
	}

	/**
	 * Gets the map found at zoneHandlers in the config zone, or an empty map if there is none.
	 * 
	 * Typically this is not called directly, instead
	 * use {@link #getZoneHandler(String)} or {@link #getZoneHandlers()}.
	 * 
	 * @return Map of zone names to the zone handler configuration (a class name or a map with a
	 *         <code>class</code> key).
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getZoneHandlerConfigMap() {
		Map<String, Object> _zoneHandlerConfigMap = null;
		ZoneHandler zoneHandler = _handlerMap.get("config");
		Object zoneHandlers = zoneHandler.get("zoneHandlers");
		// NO_VALUE means the config has no zoneHandlers entry.
		if (zoneHandlers == Context.NO_VALUE) {
			_zoneHandlerConfigMap = Collections.EMPTY_MAP;
		} else {
			_zoneHandlerConfigMap = (Map<String, Object>)zoneHandler.get("zoneHandlers");
		}

		return _zoneHandlerConfigMap;
	}

	/*
	 * If the zone handler has already been loaded, then the existing zone handler instance is returned.
	 * Otherwise it is loaded from its configuration in /config/zoneHandlers. If there is no zone handler
	 * configuration then null is returned and a message is logged.
	 */
	public ZoneHandler getZoneHandler(String contextName) {
		// An already-loaded handler is returned even when it has no configuration.
		ZoneHandler handler = loadHandler(contextName, getZoneHandlerConfigMap().get(contextName));

		if (handler == null) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadHander", "Zone handler not found: {0}",
			    new Object[] { contextName });
		}

		return handler;
	}

	/*
	 * This method loads or gets the loaded instances of the zone handlers that have been / are specified
	 * in /config/zoneHandlers.
	 */
	public List<ZoneHandler> getZoneHandlers() {
		List<ZoneHandler> list = new ArrayList<ZoneHandler>();
		Map<String, Object> handlerCfgMap = getZoneHandlerConfigMap();
		for (Map.Entry<String, Object> entry : handlerCfgMap.entrySet()) {
			loadHandler(entry.getKey(), entry.getValue());
		}
		list.addAll(_handlerMap.values());
		return list;
	}

	protected void initializeHandlerMap() {
		if (!_isInitialized) {
			for (Map.Entry<String, Object> entry : getZoneHandlerConfigMap().entrySet()) {
				loadHandler(entry.getKey(), entry.getValue());
			}
			_isInitialized = true;
		}
	}

	/*
	 * This method will successively apply strategies to construct a zone handler based upon the input (a class
	 * name string or a map)
	 */
	@SuppressWarnings("unchecked")
	protected synchronized ZoneHandler loadHandler(String zone, Object data) {
		ZoneHandler handler = _handlerMap.get(zone);
		
		// A handler that is already loaded is never reconfigured, and without configuration
		// nothing is loaded.
		if (handler == null && data != null) {
			// attempt to find it
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Attempting to load " + zone + " with data:" + data);
			}
			try {
				if (data instanceof String) {
					Class<?> c = Class.forName((String)data);
					handler = loadHandler(c, zone, String.class);
				} else if (data instanceof Map) {
					Map<String, Object> context = (Map<String, Object>)data;
					String classname = (String)context.get("class");
					Class<?> c = Class.forName(classname);					
					// the short name of the zone, not the fully qualified uri
					context.put("zone", zone);					
					try {
						handler = loadHandler(c, context, Map.class);
					} catch (Exception e) {
						// fall back to constructing with the zone name
						handler = loadHandler(c, zone, String.class);						
					}
				}

				if (handler != null) {
					_handlerMap.put(zone, handler);
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Loaded " + zone + " handler:" + handler);
					}
				}

			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			}
		}

		return handler;
	}

	/**
	 * Loads the handler with a constructor that takes the given argument type, falling back to the
	 * default constructor.
	 * 
	 * @param c
	 * @param val
	 * @param arg
	 * @return the new zone handler
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	protected ZoneHandler loadHandler(Class<?> c, Object val, Class<?> arg) throws IllegalAccessException, InstantiationException {
		ZoneHandler handler = null;
		Constructor<?> ctor;
		try {
			c.getConstructors();
			ctor = c.getConstructor(arg);
			handler = (ZoneHandler)ctor.newInstance(val);
		} catch (Exception e) {
			// If there is no constructor for the given type, or it throws, the public no-argument
			// constructor is used.
			handler = (ZoneHandler)c.newInstance();
		}
		return handler;
	}
}
