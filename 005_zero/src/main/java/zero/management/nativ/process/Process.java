package zero.management.nativ.process;

/** An operating system process. */
public class Process {

	private final ProcessHandle handle;

	Process(ProcessHandle handle) {
		this.handle = handle;
	}

	/** @return the process id, in decimal */
	public String id() {
		return Long.toString(handle.pid());
	}
}
