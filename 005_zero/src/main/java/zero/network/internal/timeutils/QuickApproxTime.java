package zero.network.internal.timeutils;

/** The current time in milliseconds, for timeouts and idle checks. */
public class QuickApproxTime {

	/**
	 * One shared instance. Each call reads the wall clock, so the values follow changes to the
	 * system time.
	 */
	private static final QuickApproxTime ref = new QuickApproxTime();

	public static QuickApproxTime getRef() {
		return ref;
	}

	public long getApproxTime() {
		return System.currentTimeMillis();
	}
}
