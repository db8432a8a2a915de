package zero.cli.tasks.commands;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * ZeroSubTask is a abstract class that all subtasks (tasks triggered by
 * a subcommand should extend from
 * 
 */
public abstract class ZeroSubTask {

	private static final String CLASS_NAME = ZeroSubTask.class.getCanonicalName();

	private static Logger log = Logger.getLogger(CLASS_NAME);

	private Repository repository;

	/**
	 * onCliSubTask is the method subscribed to the event bus for a given event
	 * of the subcommand 
	 */
	public void onCliSubTask() {

		String sourceMethod = "onCliTask";

		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "ZeroSubTask");

		try {
			List<String> args = getArgs();
			// The check avoids walking the argument list when FINE logging is off.
			if (log.isLoggable(Level.FINE)) {
				for (String arg : args) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,"args = " + arg);
				}
			}
			runTask(args);
		} catch (Exception ex) {
			Integer rc = (Integer) GlobalContext.zget("/config/exitCode", 0);
			if (rc.intValue() == 0) {
				GlobalContext.zput("/config/exitCode", 1);
			}
			// The exception is wrapped unchecked so that it escapes onCliSubTask, which declares
			// no exceptions.
			throw new RuntimeException(ex);
		}
		
	}

	abstract public void runTask(List<String> args) throws CliException;

	abstract public String getCommand();

	/**
	 * Get the arguments sent from the command line
	 * 
	 * @return a list with the args
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getArgs() {
		List<String> args = (List<String>) GlobalContext.zget("/event/args");
		return args;
	}

	/**
	 * Gets the Zero home location, as ZeroBaseTask.getZeroHomeFile().
	 */
	public static File getZeroHomeFile() throws CliException {
		return ZeroBaseTask.getZeroHomeFile();
	}

	/**
	 * Gets the current repository of modules, built lazily as in ZeroBaseTask.
	 */
	public Repository getRepository() throws CliException {
		if (repository == null) {
			repository = new Repository(getZeroHomeFile(), ZeroBaseTask.getAppRoot());
		}
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

}
