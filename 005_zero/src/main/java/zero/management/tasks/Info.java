/*
 * Prints the base URL of the application rooted at the resolved app directory, formatted through
 * the InfoCmd.baseurl message. If no application is found there, it logs the directory and sets
 * the global exit code to 1 without printing anything.
 */
package zero.management.tasks;

import java.io.File;
import java.net.URL;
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

public class Info extends ZeroBaseTask{

	private static final String CLASS_NAME = Info.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	public static final int MAX_STOP_WAIT_TIME = 60000;
	public static final int STOP_WAIT_CYCLE_TIME = 500;

	@Override
	public String getCommand() {
		return MessagesConstants.getString(MessagesConstants.Info_CMD_NAME);
	}

	@Override
	public void runTask( List<String> args ) throws CliException {

		CommandLine parser = new CommandLine();
		parser.setValidOptions(null, 0);
		parser.parse(args);
		
		File appHome = getResolvedAppRoot();
		Application app = Application.getApplication(appHome);
		// A null lookup result ends the task here, with exit code 1 stored under /config/exitCode.
		if ( app == null ){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		URL baseUrl = app.getBaseURL();
		// The URL is handed to MessageFormat as the first argument, filling any {0} in the message
		// text.
		System.out.println(MessagesConstants.getString(MessagesConstants.Info_CMD_BASEURL, baseUrl));
		
	}

}
