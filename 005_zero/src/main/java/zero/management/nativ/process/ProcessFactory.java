package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/** Gives access to operating system processes. */
public class ProcessFactory {

	/** @return the process this JVM runs in */
	public static Process createSelf() throws ProcessOpException {
		try {
			return new Process(ProcessHandle.current());
		} catch (UnsupportedOperationException e) {
			throw new ProcessOpException("unable to get the current process: " + e.getMessage());
		}
	}
}
