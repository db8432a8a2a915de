/*
 * Runs one timer tick: it fires a "timer" event carrying a copy of the task's instance data inside
 * an activated request zone, between requestBegin and requestEnd events. It then queues its own
 * next run on the shared executor. setScheduleDelay must be called before scheduleNextExecution,
 * or the time unit is null.
 */
package zero.timer;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;

public class TimerTask implements Runnable {
	private String name = null;
	private Map<String, Object> instanceData = null;
	private long delay;
	private TimeUnit timeUnit;
	
	private final static String CLASS_NAME = TimerTask.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, TimerTask.class.getPackage().getName() + ".messages");//$NON-NLS-1$

	public TimerTask (String name, Map<String, Object> instanceData) {
		this.name = name;
		this.instanceData = instanceData;
	}
	
	@Override
	public void run() {
		// A new map on each run, so entries that handlers add or replace do not reach the
		// configured instanceData map or the next run.
		Map<String, Object> eventData = new HashMap<String, Object>();
		if (instanceData != null)
			eventData.putAll(instanceData);
		
		// Put after putAll, so it overrides any _taskName key in the instance data.
		eventData.put("_taskName", name);
		
		RequestZoneHandler requestZoneHandler = null;
		boolean immediateReschedule = false;
		
		try {
			try {
				requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request"); //$NON-NLS-1$
				requestZoneHandler.activate ();
				
				EventEngine.fire("requestBegin", null);
				Map<String, Object> eventResult = EventEngine.fire("timer", eventData);
				
				// A handler can request an instant rerun by returning this key with any value
				// whose text is "true", ignoring case. Any other value keeps the normal delay.
				Object reschedule = eventResult.get("_immediateReschedule");
				immediateReschedule = reschedule != null && Boolean.parseBoolean(reschedule.toString());
			}
			catch (RuntimeException re) {
				// Handler failures are only logged. The task still reschedules with its normal
				// delay.
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "CWPZA3100", new Object[] { name }, re);
			}
			catch (FileNotFoundException e) {
				throw new RuntimeException ("Handler not found", e);
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException ("Method not found", e);
			}
		}
		finally {
			try {
				EventEngine.fire("requestEnd", null);
			}
			catch (FileNotFoundException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
			}
			catch (NoSuchMethodException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
			}
			finally {
				// Null when getting the zone handler threw before assignment.
				if (requestZoneHandler != null)
					requestZoneHandler.deactivate();
			
				// In the innermost finally so every path queues the next run. Without it the task
				// would stop recurring after its first failure.
				this.scheduleNextExecution(immediateReschedule);
			}
		}
	}

	protected void setScheduleDelay (long delay, TimeUnit timeUnit) {
		this.delay = delay;
		this.timeUnit = timeUnit;
	}
	
	/**
	 * noDelay true schedules at 0, otherwise after delay in timeUnit. Once the executor key is
	 * deleted this does nothing.
	 */
	protected void scheduleNextExecution(boolean noDelay) {
		ScheduledExecutorService executor = (ScheduledExecutorService) GlobalContext.zget("/tmp/config/timer/executor");
		if (executor != null) {
			executor.schedule(this, (noDelay ? 0 : this.delay), this.timeUnit);
		}
	}
}
