/*
 * Starts one shared scheduled thread pool when names are listed under /config/timer/tasks, stores
 * it in the global context and queues a TimerTask for each name to run at once. Each task then
 * reschedules itself through that stored executor. onStop shuts the pool down on its own thread
 * and waits up to the event's timeout. It then removes the executor from the context and reports
 * the end to ShutdownCounter.
 */
package zero.timer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class TimerService {
	private final static String CLASS_NAME = TimerService.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, TimerService.class.getPackage().getName() + ".messages");//$NON-NLS-1$

	public void onStartDaemon() {
		List<String> names = GlobalContext.zlist("/config/timer/tasks", false);
		if (names != null && names.size() > 0) {
			Number poolSize = (Number) GlobalContext.zget("/config/timer/poolSize");
			// With no configured poolSize the pool gets 10 threads.
			if (poolSize == null)
				poolSize = 10;
			
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize.intValue());
			// At shutdown the runs still waiting for their delay are dropped; running ones finish.
			executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			// Must be stored before any task is scheduled, because scheduleNextExecution looks the
			// executor up under this key and does nothing if it is absent.
			GlobalContext.zput("/tmp/config/timer/executor", executor);
			
			for (String name : names) {
				Map<String, Object> data = (Map<String, Object>) GlobalContext.zget("/config/timer/tasks/" + name, null);
				
				// Each task's config map must hold delay as a Long in seconds. Since tasks
				// reschedule at the end of a run, delay 60 means the next run starts 60 seconds
				// after the previous one finishes.
				Long delay = (Long) data.get("delay");
				Map<String, Object> instanceData = (Map<String, Object>) data.get("instanceData");
				
				TimerTask task = new TimerTask(name, instanceData);
				
				if (logger.isLoggable(Level.FINE))
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "onStartDaemon", "Scheduling task {0} with delay period {1} second(s)", new Object[] {name, delay});
				
				task.setScheduleDelay(delay, TimeUnit.SECONDS);
				// true gives the first run a zero delay, so every task fires once right at
				// startup.
				task.scheduleNextExecution(true);
			}
		}
	}
	
	public void onStop() {
		final ScheduledExecutorService executor = (ScheduledExecutorService) GlobalContext.zget("/tmp/config/timer/executor");
		if (executor != null) {
			// stop from DaemonManager gives the time to wait; from CFUtils.stop it gives none
			final Number timeout = (Number) GlobalContext.zget("/event/timeout", 0);

			// Paired with shutdownFinished at the end of the thread below.
			ShutdownCounter.startShutdown();
			
			Thread shutdownThread = new Thread("shutdown timer service") { //$NON-NLS-1$
				public void run() {
					executor.shutdown();
					
					try {
						// A timeout of 0 makes awaitTermination return at once. If the wait is
						// interrupted, the cleanup below still runs.
						executor.awaitTermination(timeout.longValue(), TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
					}
					
					// With the key gone, a run that is still finishing finds no executor and does
					// not reschedule.
					GlobalContext.zdelete("/tmp/config/timer/executor");
					
					ShutdownCounter.shutdownFinished();
				}
			};
			shutdownThread.start();
		}
	}
}
