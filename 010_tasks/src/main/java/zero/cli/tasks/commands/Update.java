/*
 * Runs the update command by handing the arguments and application root to Resolve in update mode;
 * a CliException is not rethrown but recorded as a failing exit code in the global context.
 */
package zero.cli.tasks.commands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Update extends ZeroBaseTask {
	private static final String CLASS_NAME = Update.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	@Override
	@SuppressWarnings("unchecked")
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";
		LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "update");
		
		try {
			Resolve resolve = new Resolve();
			resolve.resolve(args, getAppRoot(), Resolve.ResolveType.update);
		} catch (CliException ex) {
			// Sets exit code 1 only when the stored code is absent or 0, so an earlier nonzero
			// code such as 3 is kept.
			if ((Integer)GlobalContext.zget("/config/exitCode", 0) == 0)
				GlobalContext.zput("/config/exitCode", 1);
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.update");
	}
}
