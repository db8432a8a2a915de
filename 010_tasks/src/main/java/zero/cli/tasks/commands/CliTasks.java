/*
 * Holds shared string constants for CLI task names and arguments, a setup directory and site file
 * name, and the command words for compile, resolve and repository operations.
 */
package zero.cli.tasks.commands;

public interface CliTasks {
	/**
	 * Interface fields are implicitly public static final, so any implementing class can use these
	 * constants unqualified.
	 */
	public static final String CLI_TASK = "cliTask";
	public static final String CLI_TASK_ARGS = "args";	
	public static final String CLI_TASK_TASK = "task";
	public static final String SETUP_DIR = "setup";
	public static final String SITE_XML = "site.xml";
	
	public static final String CLI_COMPILE = "compile";
	public static final String CLI_RESOLVE = "resolve";
	
	public static final String CLI_REPO_CREATE = "create";
	public static final String CLI_REPO_DELETE = "delete";
	public static final String CLI_REPO_INFO = "info";
	public static final String CLI_REPO_PRUNE = "prune";
	public static final String CLI_REPO_SEARCH = "search";
	public static final String CLI_REPO_UPDATE = "update";

}
