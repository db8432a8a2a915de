/*
 * Asks a running managed application to recycle. It resolves the app directory and requires three
 * things in turn: that an application exists there, that it is a managed one, and that its status
 * is STARTED. Each failed check sets /config/exitCode to 1; the first two log the failure, while
 * the status check prints a message instead. When all checks pass, it calls recycle() and prints
 * that a recycle was requested.
 */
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
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * Task to recycle managed applications.  
 *
 */
public class Recycle extends ZeroBaseTask {

	private static final String CLASS_NAME = Recycle.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	@Override
	public String getCommand() {
		return MessagesConstants.getString(MessagesConstants.Recycle_CMD_NAME);
	}

	@Override
	public void runTask( List<String> args ) throws CliException {

		CommandLine parser = new CommandLine();
		parser.setValidOptions(null, 0);
		parser.parse(args);
		
		File appHome = getResolvedAppRoot();
		Application app = Application.getApplication(appHome);
		if ( app == null ){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		// The instanceof check guards the cast below, so a plain Application is reported rather
		// than failing with a ClassCastException.
		if ( !(app instanceof ManagedApplication ) ){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		ManagedApplication managedApp = (ManagedApplication)app;
		Application.Status status = app.getStatus();
		// Any status other than STARTED, not just STOPPED, is refused.
		if (status != Application.Status.STARTED) {
			GlobalContext.zput("/config/exitCode", 1);
			System.out.println(MessagesConstants.getString(MessagesConstants.Recycle_CMD_NOT_STARTED));
		} else {
			managedApp.recycle();
			System.out.println(MessagesConstants.getString(MessagesConstants.Recycle_CMD_RECYCLE_REQUESTED));
		}		
		
	}

}
