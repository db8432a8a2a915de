/*
 * Dispatches the current event to a zone handler by reflection: it reads the zone name from the
 * event context, looks up that zone's handler in the registry, and calls each public no-argument
 * method named by the event's operation entry on that handler, in list order. Nothing runs when
 * the zone name or its handler is absent.
 */
package zero.core.handlers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

public class GenericHandler {
	public static final String zoneName = "zoneName";
	public static final String operation = "operation";
	   
	protected static Logger _logger = Logger
    .getLogger(GenericHandler.class.getCanonicalName());
   
   public static void defaultOnEvent() {
		String zone = (String) GlobalContext.zget("/event/" + zoneName);
		if (_logger.isLoggable(Level.FINE))_logger.fine("zone=" + zone);

		if (zone != null) {
			ZoneHandler zHandler = GlobalContext.getContext().getZoneRegistry().getZoneHandler(zone);
			if (zHandler != null) { // we found the zone handler
				List<String> methods = null;
				// The operation entry may be one method name or a list of names; any other type
				// leaves methods null, and then no method is called.
				Object m = GlobalContext.zget("/event/" + operation);
				if (m instanceof String) {
					methods = new ArrayList<String>();
					methods.add((String) m);
				} else if(m instanceof List){
					methods = (List<String>) m;
				}
				if (_logger.isLoggable(Level.FINE))_logger.fine("methods=" + methods);
				if (methods != null) {
					for (String methodName: methods) {
						Class<?> c = zHandler.getClass();
						try {
							if (_logger.isLoggable(Level.FINE))_logger.fine("zone: " + zone
								                            + ", handler: " + zHandler
								                            + ", method: " + methodName);
	
							Method method = c.getMethod(methodName);
							method.invoke(zHandler);
						} catch (Exception e) {
							// A failing method is only logged, and the loop goes on to the next
							// name.
							if (_logger.isLoggable(Level.FINE))_logger.fine(e.getClass()
								+ " >> "
								+ zHandler.getName()
								+ "::" + methodName
								+ " >> " + e.getMessage());
							 _logger.throwing(GenericHandler.class.getCanonicalName(), "onEvent: " + GlobalContext.zget("/event/_name") , e);
						}
					}
				}
			}
		}
	}
}
