package zero.assemble.flow.manager;

import java.util.Calendar;
import java.util.Map;

import zero.assemble.flow.manager.impl.TimeoutManagerImpl;

/**
 * Registers, cancels and fires timeout events.
 *
 */
public interface TimeoutManager {

	/**
	 * The static instance of {@link TimeoutManager}.
	 */
	public static final TimeoutManager instance = new TimeoutManagerImpl();
	
	/**
	 * To register a timeout event to kick off after the given minutes using parameters. 
	 * @param minutes specify when the event will be kicked off.
	 * @param params The parameters of the timeout event.
	 */
	public void registerTimeoutEvent(int minutes, Map<String, Object> params);
	
	/**
	 * To register a timeout event to kick off at given time using parameters.
	 * @param dueTime specify when the event will be kicked off.
	 * @param params The parameters can be used by {@link #cancelTimeoutEvent(Calendar, Map)}
	 *               to remove the timeout event.
	 */
	public void registerTimeoutEvent(Calendar dueTime, Map<String, Object> params);
	
	/**
	 * To cancel a timeout event with the same parameters.
	 * @param dueTime specify when the event will be kicked off.
	 * @param params The parameters used by {@link #registerTimeoutEvent(Calendar, Map)}
	 *               to register the timeout event.
	 */
	public void cancelTimeoutEvent(Calendar dueTime, Map<String, Object> params);
	
	/**
	 * Fires the registered timeout events.
	 */
	public void fireTimeoutEvents();
}
