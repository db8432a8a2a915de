/*
 * A mutable set of options for starting a process, filled through public setters and read by
 * ProcessFactory.create through package-private getters. The executable and arguments become one
 * command list, the environment (if set) replaces the inherited one, and the stream flag chooses
 * between inherited and discarded I/O.
 */
package zero.management.nativ.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What ProcessFactory.create starts: executable, arguments, directory, environment and streams. */
public class CreationParams {

	private String executable;
	private String workingDirectory;
	/**
	 * Empty by default, so getCommand yields just the executable when no arguments are set;
	 * getCommand needs this to be a non-null array.
	 */
	private String[] commandLineArgs = new String[0];
	private boolean detachProcess;
	private boolean inheritParentStreams;
	/**
	 * Null leaves the child with ProcessBuilder's default environment; a non-null array makes
	 * ProcessFactory clear that map and keep only entries whose '=' is past the first character.
	 */
	private String[] environment;

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public void setCommandLineArgs(String[] commandLineArgs) {
		this.commandLineArgs = commandLineArgs;
	}

	public void setDetachProcess(boolean detachProcess) {
		this.detachProcess = detachProcess;
	}

	public void setInheritParentStreams(boolean inheritParentStreams) {
		this.inheritParentStreams = inheritParentStreams;
	}

	/** @param environment the whole environment of the process, as "NAME=value" entries */
	public void setEnvironment(String[] environment) {
		this.environment = environment;
	}

	/**
	 * Builds a new list on each call, executable first, for example "java" with ["-version"] gives
	 * [java, -version].
	 */
	List<String> getCommand() {
		List<String> command = new ArrayList<String>();
		command.add(executable);
		command.addAll(Arrays.asList(commandLineArgs));
		return command;
	}

	String getWorkingDirectory() {
		return workingDirectory;
	}

	String[] getEnvironment() {
		return environment;
	}

	boolean isInheritParentStreams() {
		return inheritParentStreams;
	}

	@Override
	public String toString() {
		return "CreationParams[command=" + getCommand() + ", workingDirectory=" + workingDirectory
				+ ", detach=" + detachProcess + ", inheritParentStreams=" + inheritParentStreams + "]";
	}
}
