/*
 * Starts a managed application by launching the native ZSO process on it. runTask parses the
 * optional -fg flag and finds the ZSO executable on the natives path. It then checks that an
 * application exists, is managed and is STOPPED, deletes any old exit log, and writes the config
 * and JVM argument files before launchZso runs. In the foreground, the launch waits for ZSO to
 * exit and uses its exit code. Otherwise it polls the pid file for up to ten seconds and falls
 * back to the exit log; any failure sets /config/exitCode to 1.
 */
package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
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
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.EnvUtil;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.resource.MessagesConstants;
import zero.management.zso.ZsoConstants;
import zero.management.zso.configbuilder.Builder;
import zero.management.zso.configbuilder.JvmArgs;

/**
 * Starts the specified application
 */
public class Start extends ZeroBaseTask {

	private static final String CLASS_NAME = Start.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	/**
	 * Option that makes the launch wait for ZSO to exit instead of detaching it.
	 */
	public static final String OPTION_FOREGROUND = "-fg";
	/**
	 * Prefix matched case-insensitively against environment entries in addJavaHome; it includes
	 * the equals sign, so an entry such as JAVA_HOMEX=... does not match.
	 */
	public static final String JAVA_HOME_ENV = "JAVA_HOME=";
	/**
	 * Path, relative to the application home, of the file read for an ExitStatus line; it is
	 * deleted before each launch and read when a background start fails.
	 */
	public static final String ZSO_EXIT_LOG_FILE = "logs/zsoExit.log";

	@Override
	public String getCommand(){
		return MessagesConstants.getString(MessagesConstants.Start_CMD_NAME);
	}

	@Override
	public void runTask(List<String> args) throws CliException {
	
		CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        options.add(OPTION_FOREGROUND);
        parser.setValidOptions(options , 0);
        parser.parse(args);
        File appHome = getResolvedAppRoot();
        boolean foreground = parser.hasOption(OPTION_FOREGROUND);
		// The executable is looked up before the application checks, but a null result is only
		// reported after them.
		File zsoExecutable = findZso();
		
		Application app = Application.getApplication(appHome);
		if ( app == null ){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		
		if ( !(app instanceof ManagedApplication ) ){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		
		ManagedApplication managedApp = (ManagedApplication)app;
		Application.Status status = app.getStatus();
		// Any status other than STOPPED is refused and logged as already started.
		if (status != Application.Status.STOPPED) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "runTask", "APPLICATION_ALREADY_STARTED", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		

		if (zsoExecutable == null){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "ZSO_NOT_FOUND");
			GlobalContext.zput("/config/exitCode", 1);
			return;
		} 
		
		//reset the zso exit log file (if one exists)
		resetZsoLogFile(managedApp.getAppHome());
		
		//create the config.xml
		Builder.createConfigFile(managedApp);
		
		//create the jvm.args
		JvmArgs.createJvmArgsFile(managedApp);
		
		try {
			// Both paths are canonicalised when possible; the app home path is also the working
			// directory and the single argument of the ZSO process.
			int launchResult = launchZso(getFileString(zsoExecutable), getFileString(appHome), foreground);
			if (launchResult == 0){
				URL httpURL = app.getBaseURL("http");
				URL httpsURL = app.getBaseURL("https");
				// When both HTTP and HTTPS base URLs exist, they are printed space-separated in
				// one message; if neither exists, nothing is printed and the exit code is left
				// unchanged.
				if ( httpURL != null && httpsURL != null ){
					StringBuilder sb = new StringBuilder();
					sb.append(httpURL).append(" ").append(httpsURL);
					System.out.println(MessagesConstants.getString(MessagesConstants.Start_CMD_SUCCESS, sb.toString()));
				} else if ( httpURL != null ){
					System.out.println(MessagesConstants.getString(MessagesConstants.Start_CMD_SUCCESS, httpURL));
				} else if ( httpsURL != null ){
					System.out.println(MessagesConstants.getString(MessagesConstants.Start_CMD_SUCCESS, httpsURL));
				}
			}
			else {
				// A non-zero result is either ZSO's own exit code or -1 from getZsoExitCode when
				// no parsable ExitStatus was found; logZsoError maps it to a message key.
				logZsoError(managedApp, launchResult);
				System.out.println(MessagesConstants.getString(MessagesConstants.Start_CMD_FAILED, launchResult));
				GlobalContext.zput("/config/exitCode", 1);
				return;
			}
		} catch (ProcessOpException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "ZSO_COULD_NOT_BE_STARTED", e, e);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
	}

	/**
	 * 
	 * Launch the ZSO engine for specified app home
	 * 
	 * @param exe
	 * @param appHome
	 * @param foreground
	 * @return an int of the exit code
	 * @throws ProcessOpException
	 */
	private int launchZso(String exe, String appHome, boolean foreground)
			throws ProcessOpException {
		
		// Builds the process parameters, launches ZSO and turns the outcome into an exit code in
		// which 0 means started. In the foreground it returns the real exit code after ZSO ends;
		// in the background it returns 0 once the pid file matches within 10000 ms, and otherwise
		// the code found in the exit log.
		CreationParams createParams = new CreationParams();
		createParams.setExecutable(exe);
		createParams.setWorkingDirectory(appHome);
		//pass along the path to the zsoapp dir
		createParams.setCommandLineArgs(new String[]{appHome});
		
		
		if (foreground) {
			createParams.setDetachProcess(false); // runs in the context of the calling process
			createParams.setInheritParentStreams(true); //ensures stdin and stdout will be retained 
		} else {
			createParams.setDetachProcess(true); // runs ZSO in a separate process
			createParams.setInheritParentStreams(false);
		}
		
		//add any env vars that ZSO might need
		EnvUtil envUtil = ProcessFactory.getEnvUtil();
		// The environment from EnvUtil is passed to ZSO with JAVA_HOME set to this JVM's
		// java.home, replacing any existing value.
		String[] environment = envUtil.getEnvironment();
		environment = addJavaHome(environment);
		createParams.setEnvironment(environment);
		
		if ( logger.isLoggable(Level.FINE) ) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "launchZso", "launching process with " + createParams);
		}
		zero.management.nativ.process.Process p = ProcessFactory.create(createParams);

		if (foreground) {
			p.waitForTermination();
			return p.getExitCode();
		} else {
			// The 10000 ms wait bounds how long a detached start can take before it is judged
			// failed.
			if ( didZSOStart(appHome, p, 10000) ){
				//app startup looks successful
				return 0;
			} else {
				//app did not startup- check zso logFile for exit code
				return getZsoExitCode(new File(appHome));
			}
		}
	}
	
	/**
	 * 
	 * Locate the ZSO engine executable 
	 * 
	 * @return ZSO engine executable file
	 */
	private File findZso()
	{
		// Searches each directory of the natives path in order, and within a directory each name
		// in ZSO_EXECUTABLE_NAMES in order, returning the first regular file found or null.
		// Directory order wins: with natives "a:b" on a system whose path separator is ':', every
		// name is tried in a before any in b.
		String nativePath = (String) GlobalContext.zget("/config/runtime/natives");
		String pathSeparator = System.getProperty("path.separator");
		String[] directories = nativePath.split(pathSeparator);
		File result = null;
		for (String dir : directories){
			for ( String executable : ZsoConstants.ZSO_EXECUTABLE_NAMES){
				File dirFile = new File(dir);
				File tempExecutable = new File(dirFile, executable);
				if (tempExecutable.isFile()) {
					result = tempExecutable;
					if ( logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", "Found ZSO executable == " + result);
					}
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * 
	 * Get a file string of a given file
	 * 
	 * @param afile the file whose path is needed
	 * @return file path
	 */
	private String getFileString(File afile)
	{
		// The absolute path is kept as the fallback when canonicalisation throws an IOException.
		String result = afile.getAbsolutePath();
		try {
			result = afile.getCanonicalPath();
		} catch (IOException ioex) {
			//continue with absolute path
		}
		return result;
	}
	
	/*
	 * Make sure JAVA_HOME is in the environment
	 */
	private String[] addJavaHome(String[] environment){
		// Replaces the first entry whose upper-cased text starts with JAVA_HOME= and returns the
		// same, now modified array; otherwise it returns a copy one entry longer with JAVA_HOME
		// appended. For example, {"PATH=x", "java_home=y"} becomes {"PATH=x", "JAVA_HOME=" +
		// java.home}.
		String javaHome = System.getProperty("java.home");
		for (int i = 0; i < environment.length; i++ ) {
			String var = environment[i];
			if ( var.toUpperCase().startsWith(JAVA_HOME_ENV) ) {
				String newJavaHome = JAVA_HOME_ENV + javaHome;
				environment[i]  = newJavaHome;
				return environment;
			}
		}
			
		String[] newEnvironment = new String[environment.length + 1];
		System.arraycopy(environment, 0, newEnvironment, 0, environment.length);
		newEnvironment[newEnvironment.length-1] = JAVA_HOME_ENV + javaHome;
		return newEnvironment;
	}
	
	/**
	 * Wait for the ZSO process in the background to successfully start, i.e. until its
	 * process id has been written to the zso.pid file
	 * @param p the launched ZSO process
	 */
	private boolean didZSOStart(String appHome, zero.management.nativ.process.Process p, long timeOut){
		// Polls about every 500 ms until the trimmed first line of logs/zso.pid equals the process
		// id, the process is no longer alive, or the deadline passes; only the first case returns
		// true. A ProcessOpException from the process queries is logged and also yields false.
		boolean started = false;
		long currentTime = System.currentTimeMillis();
		// The relative timeout becomes an absolute deadline; with 10000 ms the loop gets roughly
		// twenty polls.
		timeOut = currentTime + timeOut;
		File zsoPid = new File(appHome, "logs" + File.separatorChar + "zso.pid");
		try {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart","Waiting for ZSO to start:  Need " + zsoPid +
					" to have " + p.id() + " written to it");
			}
			for (; timeOut > currentTime && p.isAlive(); currentTime = System.currentTimeMillis()) {
				String pidFromFile = readFile(zsoPid);
				// A missing or unreadable pid file reads as an empty string, so polling continues
				// until the id appears.
				if ( pidFromFile.equals(p.id()) ){
					started = true;
					break;
				}
				try {
					// Interruption only shortens this pause; the loop condition still governs when
					// waiting ends.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// don't really care if we get an interruption
				}
			}
			if ( logger.isLoggable(Level.FINE)){
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart", 
					"Dropping out of did ZSO start: started = " + started + ": isAlive = " + p.isAlive() + ": timeout occurred = " +
					(timeOut <= currentTime));
			}
		} catch (ProcessOpException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "didZSOStart", "ZSO_CHECK_EXCEPTION", e, e);
		}

		return started;
	}	
	
	/**
	 * 
	 * Reads the first line of this file
	 * 
	 * @param file
	 * @return the first line
	 */
	private String readFile(File file){
		// Returns the trimmed first line, or an empty string when the file does not exist, is
		// empty, or cannot be read; an IOException is logged at FINE only.
		String result = "";
		if (file.exists()) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String line = br.readLine();
				if (line != null) {
					result = line.trim();
				}
				
			} catch (IOException ioex) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile", 
							"IOException occurred reading zso pid file: " + ioex, ioex);
				}
			} finally {
				// Both readers are closed in finally so the file handle is released even when
				// reading fails; close errors are ignored.
				if (br != null){
					try {
						br.close();
					} catch (IOException ex) {}
				}
				
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException ex) {}
				}
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile", "zso pid file does not exist yet");
			}
			
		}
		return result;
	}
	
	private void resetZsoLogFile(File apphome){
		// Removing a stale exit log keeps a later failed background start from reporting the exit
		// status of an earlier run; a failed delete is only logged.
		File zsoLogFile = new File(apphome, ZSO_EXIT_LOG_FILE);
		if (zsoLogFile.isFile()) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file exists - deleting file");
			if (zsoLogFile.delete() == false) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file could not be deleted");
			}
		}
	}
	
	
	private int getZsoExitCode(File apphome) {
		// Only the first line of the exit log is read. The text after ExitStatus: to the end of
		// that line is trimmed and parsed, so "ExitStatus: 8" yields 8. A missing marker, a
		// missing file, or trailing text such as "ExitStatus: 8 x" leaves -1.
		int result = -1;//used when the exit code can't be read
		String zsoLogFileContents = readZsoLogFileContents(apphome);
		String exitcodeMarker = "ExitStatus:";
		int index = zsoLogFileContents.indexOf(exitcodeMarker);
		if ( index >= 0){
			String subString = zsoLogFileContents.substring(index + exitcodeMarker.length());
			subString = subString.trim();
			try {
			  int rc = Integer.parseInt(subString);
			  result = rc;
			} catch (NumberFormatException ex){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getZsoExitCode",
						"COULD_NOT_PARSE_ZSO_EXIT_LOG", subString, ex);
			}
		}
		
		return result;
	}

	
	private String readZsoLogFileContents(File apphome){
		File zsoLogFile = new File(apphome, ZSO_EXIT_LOG_FILE);
		String zsoLogFileContents = readFile(zsoLogFile);
		LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoLogFileContents", "zsoExit.log contents: " + zsoLogFileContents);
		return zsoLogFileContents;
	}
	
	private void logZsoError(Application app, int zsoExitCode){
		// Codes 1 to 21 each map to their own message key; every other value, including the -1
		// from an unreadable exit log, is logged as an unknown error.
		switch( zsoExitCode ) {
			case  1: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_ALLOCATION_ERROR");break;
			case  2: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_INVALID_HOME_DIR");break;
			case  3: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR");break;
			case  4: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_CHDIR_ERROR");break;
			case  5: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_MKDIR_ERROR");break;
			case  6: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_OPEN_DIR_ERROR");break;
			case  7: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_OPEN_FILE_ERROR");break;
			case  8: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA");break;
			case  9: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_LAUNCH_ERROR");break;
			case 10: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_SOCKET_CREATION_ERROR");break;
			case 11: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_BIND_ERROR");break;
			case 12: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_LISTEN_ERROR");break;
			case 13: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_EXEC_ERROR");break;
			case 14: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_BAD_CHILD");break;
			case 15: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_STATS_RETRIEVAL");break;
			case 16: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR");break;
			case 17: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_FILE_WRITE_ERROR");break;
			case 18: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_CLOSE_ERROR");break;
			case 19: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_READ_ERROR");break;
			case 20: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR");break;
			case 21: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR");break;
			default: LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",  "ZSO_EXIT_CODE_UNKNOWN_ERROR");break;
		}
	}
}
