/*
 * Declares the "/event" zone by passing that name to ThreadLocalZoneHandlerImpl.
 */
package zero.core.context.zones;

import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class EventZoneHandler extends ThreadLocalZoneHandlerImpl {

	public EventZoneHandler() {
		super("/event");
	}

}
