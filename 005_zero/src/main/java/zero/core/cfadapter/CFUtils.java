package zero.core.cfadapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.logging.LogHelper;

/**
 * Public utility methods dealing with aspects of the channel framework.
 *
 */
public class CFUtils {
	
	private final static String CLASS_NAME = CFUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
	
	public static final int RECYCLE_EXIT_CODE = 99;
	public static final String RECYCLE_SUPPORTED = "zero.recycle.supported";
	
	/**
	 * Stops the channel framework and Zero.
	 * Waits up to the configured max stop time (/config/maxStopTime, in seconds).
	 */
	public static void stop() {
		// The setting must be stored as a Long in seconds, or the cast throws. For example, 30
		// gives 30000 ms.
		int milliSeconds = ((Long) GlobalContext.zget("/config/maxStopTime")).intValue() * 1000;
		stop(milliSeconds);
	}
	
	/**
	 * Stops the channel framework and Zero.
	 * Waits up to the max millisecond time specified by the timeout arg
	 * @param timeout the max time to wait for stopping
	 */
	public static void stop(final int timeout) {
		// DaemonManager fires stop with {counter, timeout}, waits for its listeners, fires
		// networkStop, on which onNetworkStop stops the channel framework, and wakes main.
		DaemonManager.stop(timeout);
	}

	/**
	 * networkStop handler: stops the HTTP chains before the zones are saved.
	 */
	public void onNetworkStop() {
		ChannelFrameworkAdapter.stop(((Long) GlobalContext.zget("/config/maxStopTime")).intValue() * 1000);
	}

	/**
	 * Requests a new thread be spawned to do the work of stopping Zero.
	 * Stopping may or may not complete when this method returns.
	 * Useful when you need to force Zero to stop from one of its threads, such as a worker.
	 * Waits up to the configured max stop time (/config/maxStopTime, in seconds).
	 */
	public static void requestStop() {
		int milliSeconds = ((Long) GlobalContext.zget("/config/maxStopTime")).intValue() * 1000;
		requestStop(milliSeconds);
	}
	
	/**
	 * Requests a new thread be spawned to do the work of stopping Zero.
	 * Stopping may or may not complete when this method returns.
	 * Useful when you need to force Zero to stop from one of its threads, such as a worker.
	 * Waits up to the max millisecond time specified by the timeout arg
	 * 
	 * @param timeout the max time to wait for stopping
	 */
	public static void requestStop(final int timeout) {
		
		// The stop runs on its own thread, so the caller returns at once instead of waiting on the
		// shutdown it asked for.
		Thread stopThread = new Thread() {
			
			public void run() {
				CFUtils.stop(timeout);
			}
			
		};
		
		stopThread.start();
	}
	
	/**
	 * Requests a new thread be spawned to do the work of stopping Zero in order to
	 * recycle it (restart the same configuration you started with). So it is equivalent
	 * to calling requestStop() but it also fires the recycle event and sets the exit code
	 * to RECYCLE_EXIT_CODE (99).
	 * Recycling is reported as supported when the JVM runs with the system property
	 * zero.recycle.supported set to "true":
	 * -Dzero.recycle.supported=true
	 */
	public static void requestRecycle() {
		if (! isRecycleSupported()) {
			// Unsupported recycling is only logged. The recycle event, the exit code and the stop
			// still go ahead.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestRestart", "RESTART_NOT_SUPPORTED");
		}
		try {
			EventEngine.fire("recycle", null, new IgnoreExceptionsDispatcher());	
		} catch (Exception exception) {
			if(logger.isLoggable(Level.WARNING))
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "requestRecycle", "fire recycle event", exception);
		}
		// Set before the stop thread starts, so the exit code is in place when shutdown completes.
		GlobalContext.zput("/config/exitCode", RECYCLE_EXIT_CODE);
		requestStop();
	}
	
	/**
	 * Checks whether Zero runtime supports this jvm for a recycle in the current configuration.
	 * @return whether the zero.recycle.supported system property is set to true
	 */
	public static boolean isRecycleSupported() {
		// An unset property gives false. Only "true", in any letter case, gives true.
		boolean restartSupported = Boolean.valueOf(System.getProperty(RECYCLE_SUPPORTED));
		return restartSupported;
	}
	

}
