/*
 * Counts pending shutdown work on a counter fetched from GlobalContext; startShutdown must run
 * before shutdownFinished, since it loads that counter into the field.
 */
package zero.core;

import java.util.concurrent.atomic.AtomicInteger;

import zero.core.context.GlobalContext;

public class ShutdownCounter {
	
	private static AtomicInteger counter;
	
	public static void startShutdown() {
		counter = (AtomicInteger)GlobalContext.zget("/event/counter");
		counter.getAndAdd(1);
	}
	
	public static void shutdownFinished() {
		counter.getAndDecrement();
		// Threads waiting on the counter's monitor are woken after each decrement so they can
		// recheck the count.
		synchronized( counter ) {
			counter.notifyAll();
		}
	}
}
