/*
 * Holds one scheduled timer: its sortable key, due time and event payload, and gives out a handle
 * that cancels it by key through the timer service.
 */
package zero.assemble.flow.timer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

public class Timer implements Serializable {

	private static final long serialVersionUID = 1254356698563782686L;

	private String key;

	private Map<String, Object> data;

	private Calendar calendar;

	public Timer(String key, Calendar calendar, Map<String, Object> data) {
		this.key = key;
		this.calendar = calendar;
		this.data = data;
	}

	public Map getData() {
		return data;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Milliseconds until the due time, measured against the current clock; zero or negative once
	 * the timer is due.
	 */
	public long getTimeRemaining() {
		return calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
	}

	public TimerHandle getHandle() {
		return new TimerHandle(key);
	}
}
