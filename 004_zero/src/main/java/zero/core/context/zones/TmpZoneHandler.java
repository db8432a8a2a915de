/*
 * Sets up the /tmp zone handler, whose settings turn off persist and serializable before the map
 * is passed to the inherited constructor.
 */
package zero.core.context.zones;

import java.util.HashMap;

import zero.core.context.zones.support.DefaultZoneHandlerImpl;

public class TmpZoneHandler extends DefaultZoneHandlerImpl {
	private static HashMap<String, Object> zoneMap = new HashMap<String, Object>();
	static {
		zoneMap.put("zone", "/tmp");
		zoneMap.put("persist", "false");
		zoneMap.put("serializable", "false");
	}
	/**
	 * Every instance passes the same static map object to the superclass constructor.
	 */
	public TmpZoneHandler() {
		super(zoneMap);
	}
}
