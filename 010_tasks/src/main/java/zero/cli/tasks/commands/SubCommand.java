/*
 * Reads the current task name from the global context and takes the first argument as the subtask,
 * defaulting to help. It then either prints help or fires a cliSubTask event through a single
 * dispatcher, carrying the task, subtask, remaining args and app home. If firing throws
 * FileNotFoundException, it marks the exit code as failed and prints the command's help.
 * getCommand reports "task subtask" once runTask has set the subtask.
 */
package zero.cli.tasks.commands;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * Task triggered by subcommands to dispatch them as a specific event
 */
public class SubCommand extends ZeroBaseTask {

	private static final String CLASS_NAME = SubCommand.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	private String task;
	private String subtask;

	@Override
	/**
	 * Put the main command and subcommand in the EventEngine and fire off the task.
	 * If the command does not exist, simply print help information
	 */
	public void runTask(List<String> args) throws CliException {
		final String sourceMethod = "runTask";

		task = (String) GlobalContext.zget("/event/task");

		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, task);

		subtask = "help";

		// remove(0) changes the caller's list, so the event's args hold only what follows the
		// subtask; for example [deploy, x] gives subtask deploy and args [x].
		if (args.size() > 0)
			subtask = args.remove(0);
		
		if (subtask.equals("help")) {
			Help help = new Help();
			if (args.isEmpty()) {
				help.printCommand(task);
			} else {
				help.printSubCommand(task, args.get(0));
			}
		} else {

			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("task", task);
			data.put("subTask", subtask);
			data.put("args", args);
			data.put("apphome", GlobalContext.zget("/event/apphome"));

			try {
				EventEngine.fire("cliSubTask", data, new OneDispatcher());
			} catch (FileNotFoundException e) {
				// An earlier nonzero exit code is kept; only a zero code becomes 1.
				Integer rc = (Integer) GlobalContext.zget("/config/exitCode", 0);
				if (rc.intValue() == 0) {
					GlobalContext.zput("/config/exitCode", 1);
				}
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages
						.getString("ZeroCmd.unknown", subtask));
				
				Help help = new Help();
				help.printCommand(task);	
				

			} catch (NoSuchMethodException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public String getCommand() {
		
		// subtask stays null until runTask runs, so only the task name is returned.
		if(subtask ==  null) {
		   return task;	
		}
		return task + " " + subtask;
	}
	
	public String toString(){
		return getCommand();
	}

}
