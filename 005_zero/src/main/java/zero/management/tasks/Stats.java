package zero.management.tasks;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * The Stats command. This command will retrieve the statistics about an application and 
 * return them as a JSON object. Note, the application MUST be running to get stats.
 */
public class Stats extends ZeroBaseTask {

    /**
     * Message keys passed to LogHelper below are resolved through this bundle.
     */
    private static final String CLASS_NAME = Stats.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    /**
     * 
     * Will return the "stats" command for this task.
     */
	
	@Override
	public String getCommand() {
		return MessagesConstants.getString("zero.management.StatsCmd.name");
	}

    /**
     * 
     * This method will execute the stats command against a zero application.
     * 
     * @throws CliException
     *             An exception thrown during execution of the task.
     */
	@Override
	public void runTask(List<String> args) throws CliException {
		// Options are registered before parse, so parsing uses the empty set given here.
		CommandLine parser = new CommandLine();
		parser.setValidOptions(null, 0);
		parser.parse(args);
		File appHome = this.getResolvedAppRoot();

		Application app = Application.getApplication(appHome);

		// Every failure path logs, sets exit code 1 and returns instead of throwing.
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		// Only a ManagedApplication is asked for stats; any other Application kind is rejected
		// with exit code 1.
		if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		ManagedApplication managedApp = (ManagedApplication) app;

		Application.Status status = app.getStatus();
		// Stats are fetched only from a STARTED application; any other state is printed and still
		// yields exit code 1.
		if (status != Application.Status.STARTED) {
			System.out.println(MessagesConstants.getString("zero.management.StatusCmd.status", status));
			GlobalContext.zput("/config/exitCode", 1);
		} else {
			try {
				System.out.println(MessagesConstants.getString("zero.management.StatsCmd.stats", Json.encode(managedApp.getStats())));
			} catch (Exception e) {
				// Any failure fetching or encoding stats is rethrown unchecked, so it is not
				// turned into a CliException or an exit code.
				throw new RuntimeException(e);
			} 
		}
	}
}
