/*
 * Command that gathers every monitor's data found under the monitor root of the global context
 * into one map keyed by monitor name. get logs at FINE and returns that map; onGcMiss stores this
 * command itself at the event result path.
 */
package zero.monitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

/** 
 * Class to collect the monitor subsystem statistics.
 * 
 * */
public class Monitor extends BaseCommandImpl {
	private final static String CLASS_NAME = Monitor.class.getName();
	
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");
	
	public void onGcMiss() {
		GlobalContext.zput("/event/result", this);
	}
	
	@SuppressWarnings("unchecked")
	public <V>V get(ParsedURI parsedUri) {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting All Stats");
		}
		
		Map<String, Object> result = Monitor.getMonitorData();		
		
		// Unchecked cast: a caller expecting anything other than a Map fails with
		// ClassCastException at its own call site.
		return (V)result;
		
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMonitorData() {
		Map<String, Object> result = new HashMap<String, Object>();		
		
		// Lists the child names of /tmp/zero.monitor; each becomes one key, e.g. jvmStats maps to
		// the value at /tmp/zero.monitor/jvmStats.
		List<String> monitors = GlobalContext.zlist(MonitorURIs.Monitor._self, false);		
		
		for (String monitor : monitors) {
			// Skips all and statsStorage so neither the aggregate entry nor the raw storage area
			// is nested into the result.
			if (!monitor.equals("all") && !monitor.equals("statsStorage")) {
									
				Map<String, Object> aMonitorsData = (Map<String, Object>) GlobalContext.zget(MonitorURIs.Monitor._self + "/" + monitor);
				result.put(monitor, aMonitorsData); // Store in result map with key, monitor name
			}
		}
		
		return result;
	}
	
}
