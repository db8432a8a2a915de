package zero.management.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * The Stop command.
 */
public class Stop extends ZeroBaseTask {

    private static final String CLASS_NAME = Stop.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    /** Option that forces a kill of the application instead of a normal stop. */
    public static final String OPTION_FORCE = "-force";

    /** The maximum time to wait for the application to shutdown gracefully. */
    public static final int MAX_STOP_WAIT_TIME = 60000;

    /** The amount of time to wait between status checks. */
    public static final int STOP_WAIT_CYCLE_TIME = 500;

    /**
     * 
     * Will return the "stop" command for this task.
     */
	
	@Override
	public String getCommand() {
		return MessagesConstants.getString("zero.management.StopCmd.name");
	}
	
    /**
     * 
     * This method will execute the stop command against a zero application.
     * 
     * @throws CliException
     *             An exception thrown during execution of the task.
     */
	@Override
	public void runTask(List<String> args) throws CliException {
		CommandLine parser = new CommandLine();
		List<String> options = new ArrayList<String>();
		options.add(OPTION_FORCE);
		// -force is the only option accepted by the parser.
		parser.setValidOptions(options, 0);
		parser.parse(args);
		boolean force = parser.hasOption(OPTION_FORCE);

		File appHome = this.getResolvedAppRoot();

		Application app = Application.getApplication(appHome);

		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		// Stopping needs the stop, kill and wait operations of a ManagedApplication, so any other
		// kind is rejected with exit code 1.
		if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		ManagedApplication managedApp = (ManagedApplication) app;
        // A forced stop kills whatever the current status is; a normal stop acts only on a STARTED
        // application.
        if (force)
            executeForcedStop(managedApp);
        else
            executeStop(managedApp);

        // Status is read again after the attempt. Anything but STOPPED, including a wait that ran
        // out after MAX_STOP_WAIT_TIME (60000), gives exit code 1.
        Application.Status status = app.getStatus();
        System.out.println(MessagesConstants.getString("zero.management.StopCmd.status", status));
        if (status != Application.Status.STOPPED) {

			GlobalContext.zput("/config/exitCode", 1);
		}
	}

    /**
     * 
     * This will execute a normal stop by issuing the stop command to the
     * application and waiting for it to stop.
     * 
     * @param app
     *            The application to stop.
     */
    public void executeStop(ManagedApplication app) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeForcedStop", "Executing a normal stop of application.");
        Application.Status status = app.getStatus(); // right now we only allow
                                                     // for shutdown for a
                                                     // running application.
        if (status == Application.Status.STARTED) {
            app.stop();
            // The result of the wait is not checked here; runTask re-reads the status afterwards.
            app.waitForStatusToEqual(Application.Status.STOPPED, MAX_STOP_WAIT_TIME);
        }
    }

    /**
     * 
     * This will execute a forced stop. It will force a kill of the application
     * and then wait for the application to stop. It will not issue a normal
     * stop command to the application.
     * 
     * @param app
     *            The application to stop.
     */
    public void executeForcedStop(ManagedApplication app) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeForcedStop", "Executing a Forced Kill of application.");
        app.kill();
        // Waits up to MAX_STOP_WAIT_TIME for STOPPED; the outcome is judged by the caller's later
        // status check.
        app.waitForStatusToEqual(Application.Status.STOPPED, MAX_STOP_WAIT_TIME);
    }
}
