/*
 * Declares the "/config" zone, giving the default zone handler a new ConcurrentHashMap for each
 * instance.
 */
package zero.core.context.zones;

import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.zones.support.DefaultZoneHandlerImpl;

public class ConfigZoneHandler extends DefaultZoneHandlerImpl {
	private static final long serialVersionUID = 5448717589239786494L;

	public ConfigZoneHandler() {
		super("/config", new ConcurrentHashMap<String, Object>());
	}
}
