package zero.management.nativ.process;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

/** Gives access to operating system processes. */
public class ProcessFactory {

	/** @return whether processes can be found, created and stopped (always, through ProcessHandle) */
	public static boolean isLibraryAvailable() {
		return true;
	}

	/** @return the process this JVM runs in */
	public static Process createSelf() throws ProcessOpException {
		try {
			return new Process(ProcessHandle.current());
		} catch (UnsupportedOperationException e) {
			throw new ProcessOpException("unable to get the current process: " + e.getMessage());
		}
	}

	/** @return the running process with this id */
	public static Process bindTo(String pid) throws ProcessOpException {
		Optional<ProcessHandle> handle;
		try {
			// Whitespace around the id, such as a trailing newline, is ignored; a non-number fails
			// as ProcessOpException.
			handle = ProcessHandle.of(Long.parseLong(pid.trim()));
		} catch (NumberFormatException | UnsupportedOperationException e) {
			throw new ProcessOpException("unable to find process " + pid + ": " + e);
		}
		// A well-formed id with no live process gives ProcessHasExitedException, which callers can
		// catch apart.
		if (!handle.isPresent() || !handle.get().isAlive()) {
			throw new ProcessHasExitedException("process " + pid + " has exited");
		}
		return new Process(handle.get());
	}

	/** Starts a process; a detached one is not waited for and its output is discarded. */
	public static Process create(CreationParams params) throws ProcessOpException {
		ProcessBuilder builder = new ProcessBuilder(params.getCommand());
		if (params.getWorkingDirectory() != null) {
			builder.directory(new File(params.getWorkingDirectory()));
		}
		if (params.getEnvironment() != null) {
			Map<String, String> env = builder.environment();
			// Cleared first, so the child gets exactly the given entries and none of this
			// process's.
			env.clear();
			for (String var : params.getEnvironment()) {
				int eq = var.indexOf('=');
				// Entries with no '=' or an empty name are skipped; the value runs past the first
				// '=', so "A=b=c" sets A to "b=c".
				if (eq > 0) {
					env.put(var.substring(0, eq), var.substring(eq + 1));
				}
			}
		}
		if (params.isInheritParentStreams()) {
			builder.inheritIO();
		} else {
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
		}
		try {
			java.lang.Process child = builder.start();
			if (!params.isInheritParentStreams()) {
				// Closing stdin lets the child read end of input instead of waiting on a pipe
				// nobody writes.
				child.getOutputStream().close();
			}
			return new Process(child.toHandle(), child);
		} catch (IOException e) {
			throw new ProcessOpException("unable to start " + params + ": " + e.getMessage());
		}
	}

	public static EnvUtil getEnvUtil() {
		return new EnvUtil();
	}
}
