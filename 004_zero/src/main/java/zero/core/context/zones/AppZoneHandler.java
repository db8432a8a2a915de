/*
 * Defines the "/app" zone. A static settings map marking the zone as persisted, serializable and
 * persisted on "networkStop" goes to the parent constructor. Activation seeds an AppZoneCommand at
 * the empty path, and the nested handler is registered by class name for each supported event.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.AppZoneCommand;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.GenericHandler;

public class AppZoneHandler extends DefaultZoneHandlerImpl {
	/**
	 * Built once in the static block; every constructor call passes this same map object.
	 */
	private static HashMap<String, Object> zoneMap;
	static {
		zoneMap = new HashMap<String, Object>();
		zoneMap.put("zone", "/app");
		zoneMap.put("persist", "true");
		zoneMap.put("serializable", "true");
		ArrayList<String> persistOnEvents = new ArrayList<String>();
		persistOnEvents.add("networkStop");
		zoneMap.put("persistOnEvents", persistOnEvents);
	}

	public AppZoneHandler() {
		super(zoneMap);
	}

	@Override
	protected synchronized void registerEventHandlers() {
		ArrayList<String> operations = new ArrayList<String>();
		operations.add("unlock");
		operations.add("storeExternal");
		for (String eventName : AppZoneEventHandler.supportedEvents) {
			Map<String, Object> instanceData = new HashMap<String, Object>();
			// Drops the first character of the zone name, so "/app" becomes "app".
			instanceData.put("zoneName", this.getName().substring(1));
			// One operations list is built before the loop and shared by every registration.
			instanceData.put("operation", operations);
			EventEngine.register(eventName, new TrueCondition(),
					AppZoneEventHandler.CLASS_NAME+".class",
					instanceData);
		}
	}

	public static class AppZoneEventHandler extends GenericHandler {
		public static final String CLASS_NAME = AppZoneHandler.class.getCanonicalName()+"$AppZoneEventHandler";
		public static String[] supportedEvents = { "networkStop"};

		public void onNetworkStop() {
			Integer ec = (Integer)GlobalContext.zget("/config/exitCode");
			// Only exit code 99 runs the default handling. A missing value or any other code makes
			// the event do nothing.
			if ( ( ec != null ) && ec.intValue() == 99 )
			    defaultOnEvent();
		}

	}

	@Override
	public synchronized void activate(Map<String, Object> map) {
		set_map(map);
		// The command is stored only when the empty path holds no value, so an existing value
		// there is kept.
		if (this.get("") == Context.NO_VALUE)
			this.put("", new AppZoneCommand(this));
		super.activate(map);
	}

}
