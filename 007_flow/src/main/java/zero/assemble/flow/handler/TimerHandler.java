/*
 * At the end of a request, fires the timer service's timeout event on about one request in twenty
 * (a random draw below 0.05), so timeout handling runs as a side effect of request traffic.
 */
package zero.assemble.flow.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.timer.TimerService;

public class TimerHandler {
	private static final String CLASS_NAME = TimerHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, TimerHandler.class.getPackage().getName() + ".messages");

	public void onRequestEnd() {
		double randomNum = Math.random();
		if (randomNum < 0.05) {
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "REQUEST_RECEIVED");
			TimerService.instance.fireTimeoutEvent();
		}
	}
}
