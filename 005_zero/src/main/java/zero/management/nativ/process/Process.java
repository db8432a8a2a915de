package zero.management.nativ.process;

import java.util.concurrent.ExecutionException;

import zero.management.nativ.process.exception.ProcessOpException;

/** An operating system process. */
public class Process {

	private final ProcessHandle handle;
	/**
	 * Set only when ProcessFactory.create started the process; only then is an exit code
	 * available.
	 */
	private final java.lang.Process child;

	Process(ProcessHandle handle) {
		this(handle, null);
	}

	Process(ProcessHandle handle, java.lang.Process child) {
		this.handle = handle;
		this.child = child;
	}

	/** @return the process id, in decimal */
	public String id() {
		return Long.toString(handle.pid());
	}

	public boolean isAlive() throws ProcessOpException {
		return handle.isAlive();
	}

	/** Kills the process. */
	public void stop() throws ProcessOpException {
		// False from destroyForcibly counts as failure only if the process still lives; one that
		// exited meanwhile is fine.
		if (!handle.destroyForcibly() && handle.isAlive()) {
			throw new ProcessOpException("unable to stop process " + id());
		}
	}

	public void waitForTermination() throws ProcessOpException {
		try {
			// A started child is waited on directly; a bound process through onExit.
			if (child != null) {
				child.waitFor();
			} else {
				handle.onExit().get();
			}
		} catch (InterruptedException | ExecutionException e) {
			throw new ProcessOpException("interrupted waiting for process " + id() + ": " + e);
		}
	}

	/** @return the exit code of a process that this one created and that has ended */
	public int getExitCode() throws ProcessOpException {
		if (child == null || child.isAlive()) {
			throw new ProcessOpException("no exit code for process " + id());
		}
		return child.exitValue();
	}
}
