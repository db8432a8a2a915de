package zero.p8.sapi;

import com.ibm.phpj.sapi.RuntimeManager;

/**
 * Pairs a runtime manager with a flag telling whether its super global status has been set.
 */
public class RuntimeManagerContext {
	/**
	 * runtime manager
	 */
	RuntimeManager runtimeManager;
	/**
	 * whether or not status set
	 */
	boolean statusSet;

	/**
	 * Constructor
	 * @param runtimeManager runtime manager
	 * @param statusSet status
	 */
	RuntimeManagerContext(RuntimeManager runtimeManager, boolean statusSet) {
		// Both fields are package-private and mutable; the flag starts as given and nothing in
		// this class changes it.
		this.runtimeManager = runtimeManager;
		this.statusSet = statusSet;
	}
}
