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
import zero.management.appconfig.Application;
import zero.management.resource.MessagesConstants;

/**
 * 
 * The status command for a Zero command line tool.
 * 
 * Usage: zero status [options]
 * 
 * Options: none
 */
public class Status extends ZeroBaseTask {

    private static final String CLASS_NAME = Status.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    /** The maximum time to wait for the application to shutdown gracefully. */
    public static final int MAX_STOP_WAIT_TIME = 60000;

    /** The amount of time to wait between status checks. */
    public static final int STOP_WAIT_CYCLE_TIME = 500;
    
    @Override
	public String getCommand() {
		return MessagesConstants.getString("zero.management.StatusCmd.name");
	}

    /**
     * 
     * This method will execute the status command against a zero application.
     * 
     * @throws CliException
     *             An exception thrown during execution of the task.
     */
	@Override
	public void runTask(List<String> args) throws CliException {
		CommandLine parser = new CommandLine();
		parser.setValidOptions(null, 0);
		parser.parse(args);
		File appHome = this.getResolvedAppRoot();

		Application app = Application.getApplication(appHome);

		// An unrecognised directory is logged and gives exit code 1. Unlike Stats and Stop, any
		// Application kind is accepted here.
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
	
		// Every status is printed as is, and this path never sets the exit code, whatever the
		// status turns out to be.
		Application.Status status = app.getStatus();
		System.out.println(MessagesConstants.getString("zero.management.StatusCmd.status", status));
	}
}
