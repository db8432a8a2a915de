/*
 * Declares the repository path constant for timers.
 */
package zero.assemble.flow.timer;

public interface TimerURIs {
	
	String TIMER_REPO = "/app/timers";

}
