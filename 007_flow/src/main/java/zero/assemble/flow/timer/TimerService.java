/*
 * Schedules timers and fires them as events. Creating a timer builds a key from its due time and a
 * counter, then stores the timer in a sorted map kept in the global context. When fireTimeoutEvent
 * is called, it takes out every timer whose due millisecond has passed. It then fires the event
 * named by each timer's eventName payload entry, passing the rest of the payload. Each method that
 * reaches the map does so under this singleton's lock.
 */
package zero.assemble.flow.timer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;

public class TimerService {

	private static final String CLASS_NAME = TimerService.class.getCanonicalName();

	private static final String EVENT_NAME_KEY = "eventName";

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			TimerService.class.getPackage().getName() + ".messages");

	private static final String TIMER_URI = "/app/assemble/flow/times";

	/**
	 * Appended to each key so timers due in the same millisecond get distinct keys, ordered by
	 * creation.
	 */
	private AtomicInteger counter = new AtomicInteger();

	public static final TimerService instance = new TimerService();

	/**
	 * Creates and registers the map on first use; every shown caller holds this object's lock, so
	 * two callers cannot each create one.
	 */
	private TreeMap<String, Timer> getTimers() {
		TreeMap<String, Timer> timers = (TreeMap<String, Timer>) GlobalContext.zget(TIMER_URI);
		if (timers == null) {
			timers = new TreeMap<String, Timer>();
			GlobalContext.zput(TIMER_URI, timers);
		}
		return timers;
	}

	public Timer createTimer(Calendar cal, Map data) {
		Timer timer = new Timer(generateTimerUri(cal), cal, data);

		synchronized (this) {
			getTimers().put(timer.getKey(), timer);
		}
		return timer;
	}

	public Timer createTimer(Long duration, Map data) {
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(cal.getTimeInMillis() + duration.longValue());

		return createTimer(cal, data);
	}

	protected synchronized Collection<Timer> getTimeoutTimers() {

		List<Timer> timerList = new ArrayList<Timer>();

		Calendar now = Calendar.getInstance();

		TreeMap<String, Timer> timers = getTimers();

		// Example: now is 255 ms, so key is 00000000000000ff. A timer key 00000000000000ff00000001
		// sorts above it because it is the longer string, so timers due in this millisecond wait
		// for a later call.
		String key = generateKey(now).toString();

		// keys are ordered by due time, so stop at the first timer not yet due
		for (Map.Entry<String, Timer> entry : timers.entrySet()) {
			if (entry.getKey().compareTo(key) >= 0) {
				break;
			}
			timerList.add(entry.getValue());
		}

		// Removed after the scan, since removing from a TreeMap while iterating its entry set
		// throws ConcurrentModificationException.
		for (Timer timer : timerList) {
			timers.remove(timer.getKey());
		}
		return timerList;
	}

	public void fireTimeoutEvent() {
		Collection<Timer> timerList = getTimeoutTimers();

		for (Timer timer : timerList) {
			try {
				// Removing the name leaves only event data in the payload. Timers are already out
				// of the map, so a failed fire is logged and not retried, while the other timers
				// still fire.
				String eventName = (String) timer.getData().remove(EVENT_NAME_KEY);

				EventEngine.fire(eventName, timer.getData());
			} catch (Exception ex) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fireTimeoutEvent",
						"FAILED_FIRE_TIMEOUT_EVENT", timer.getKey(), ex);
			}
		}

	}
	
	public synchronized void cancelTimer(String instanceUri) {
		
		TreeMap<String, Timer> timers = getTimers();
		
		if(timers.containsKey(instanceUri)) {
			timers.remove(instanceUri);
		}
		else {
			logger.log(Level.WARNING, "TIMER_EVENT_NOT_EXIST", instanceUri);
		}
	}

	/**
	 * Zero-pads the hex millisecond count to 16 digits so string order matches time order; for
	 * example, 255 becomes 00000000000000ff.
	 */
	private StringBuilder generateKey(Calendar cal) {
		String tmp = Long.toHexString(cal.getTimeInMillis());
		StringBuilder buf = new StringBuilder();

		for (int i = 16 - tmp.length(); i > 0; i--) {
			buf.append('0');
		}

		buf.append(tmp);

		return buf;
	}

	private String generateTimerUri(Calendar cal) {
		StringBuilder buf = generateKey(cal);

		int count = counter.incrementAndGet();

		String tmp = Integer.toHexString(count);

		for (int i = 8 - tmp.length(); i > 0; i--) {
			buf.append('0');
		}

		buf.append(tmp);

		return buf.toString();
	}

}
