/*
 * Installs, deletes and lists applications that sit as sibling directories of this application's
 * root, and reads or writes their config files. Most calls first check the name with isAppName so
 * it is one plain path segment, then look up the Application, and log and throw
 * ManagementException when it is missing or the request is refused. Install runs an external zero
 * tools process. Delete stops a started managed app and waits for it before removing its directory
 * tree. The Self variants look up this application's own name first.
 */
package zero.management;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.process.ExternalProcessException;
import zero.management.process.ExternalZeroToolsProcess;
import zero.management.utils.Utils;

public class ConfigManager extends Manager {
	private static final String CLASS_NAME = ConfigManager.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");
	
	/**
	 * Timeout passed to waitForStatusToEqual when stopping an app before deleting it; public and
	 * mutable, so any caller can change it for later deletions.
	 */
	public static int ALLOWABLE_WAIT_TIMEOUT = 20000;

	/**
	 * Accepts only a single non-empty path segment, because File.getName returns just the last
	 * segment; e.g. "a/b" gives "b", which differs from "a/b", so it fails, as do null, "", "."
	 * and "..".
	 */
	private static boolean isAppName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& new File(name).getName().equals(name);
	}

	/**
	 * Builds a map keyed by app name with null values, which gives a JSON object listing the
	 * directories that ApplicationFilter accepts.
	 */
	public static Map<String, Object> getAppList() {
		Map<String, Object> jo = new HashMap<String, Object>();

		File p = getParentDir();

		File[] files = p.listFiles(new ApplicationFilter());
		for (int i = 0; i < files.length; i++) {
			Application app = Application.getApplication(files[i]);
			jo.put(app.getName(), null);
		}
		return jo;
	}

	/**
	 * The name is checked before it is joined to the parent directory, so the new app can only be
	 * placed directly under it.
	 */
	public static void install(String name) throws ManagementException {
		if (!isAppName(name)) {
			throw new ManagementException("Invalid application name:" + name);
		}
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = Application.getApplication(appDir);
		// A non-null lookup means an application already lives in that directory, so install
		// refuses to go on.
		if (app != null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "install", "INSTALL_REQUESTED_WHEN_APP_ALREADY_EXISTS", new Object[] { name, appDir });
			throw new ManagementException("Application already exists:" + appDir);
		}

		ExternalZeroToolsProcess toolProcess = null;
		try 
		{
			toolProcess = new ExternalZeroToolsProcess();
			// Runs the install command with the parent directory as target and the name as the
			// app; an ExternalProcessException is logged and rethrown wrapped in a
			// ManagementException.
			toolProcess.setCommandArgs("install", "-dir", p.toString(), name);
			toolProcess.execute();
		} 
		catch (ExternalProcessException e) 
		{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "installApplication", "ERROR_RUNNING_INSTALL_CMD", new Object[] { name, appDir, e }, e);
			throw new ManagementException("Error running command", e);
		}
	}

	/**
	 * Order matters: the existence and self checks come first, then the state checks, and the tree
	 * is removed only after a started app has been stopped.
	 */
	public static void delete(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		// An invalid name is treated as a missing app, so no lookup is done for a path that
		// contains separators.
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}

		// Refuses to delete the application this code runs in; the comparison is case-sensitive.
		if (getSelfName().equals(name)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_FOR_SELF_APP", new Object[] { name, appDir });
			throw new ManagementException("Application can not delete itself:" + appDir);
		}

		Application.Status appStatus = app.getStatus();
		if (appStatus == Application.Status.UNKNOWN) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_APP_IN_UNKNOWN_STATE", new Object[] { name, appDir });
			throw new ManagementException("Can not delete app in UNKNOWN state: " + appDir);
		}
		else if (appStatus == Application.Status.STARTED) {
			// A started app can only be deleted if it is managed, because only ManagedApplication
			// is stopped and waited for here.
			if (!(app instanceof ManagedApplication)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_UNMANAGED_APP_IN_STARTED_STATE", new Object[] { name, appDir });
				throw new ManagementException("Can not delete app unmanaged application in STARTED state: " + appDir);
			}
			stopApp((ManagedApplication) app);
		}

		// Reached when the app was stopped above, and also for any status other than UNKNOWN or
		// STARTED without stopping anything.
		Utils.deleteTree(appDir);
	}	
	
	public static Map<String, Object> getConfigFileList(String appName) throws ManagementException {
		Map<String, Object> jo = new HashMap<String, Object>();
		
		// Unlike install and delete, this uses the name overload of Application.getApplication
		// instead of a directory under getParentDir.
		Application app = isAppName(appName) ? Application.getApplication(appName) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "GET_CONFIG_FILE_LIST_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { appName });
			throw new ManagementException("Application does not exist:" + appName);
		}
		
		String[] configFiles = app.getConfigFileList();
		for (int i=0; i<configFiles.length; i++) {
			// Keys are the config file names and every value is null, matching the app list
			// format.
			jo.put(configFiles[i], null);
		}
		
		return jo;
	}
	
	public static Map<String, Object> getSelfConfigFileList() throws ManagementException
	{
		return getConfigFileList(getSelfName());
	}
	
	public static Map<String, Object> getConfigFile(String appName, String configFile) throws ManagementException
	{
		Map<String, Object> jo = new HashMap<String, Object>();
		
		Application app = isAppName(appName) ? Application.getApplication(appName) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "GET_CONFIG_FILE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { appName, configFile });
			throw new ManagementException("Application does not exist:" + appName);
		}
		
		String fileContents = null;
		try {
			// An IOException from reading is logged and rethrown wrapped; on success the result
			// holds one entry from configFile to its text.
			fileContents = app.getConfigFile(configFile);
		}
		catch (IOException ex) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getConfigFile", "IOERROR_RETRIEVING_CONFIG_FILE", new Object[] { appName, configFile, ex }, ex);
			throw new ManagementException(ex);
		}
		
		jo.put(configFile, fileContents);
		
		return jo;
	}	

	public static Map<String, Object> getSelfConfigFile(String configFile) throws ManagementException
	{
		return getConfigFile(getSelfName(), configFile);
	}
	
	public static void saveConfigFile(String appName, String configFile, String contents) throws ManagementException
	{
		Application app = isAppName(appName) ? Application.getApplication(appName) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "SAVE_CONFIG_FILE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { appName, configFile });
			throw new ManagementException("Application does not exist:" + appName);
		}
		
		try {
			// Saves contents under the given config file name; an IOException is logged and
			// wrapped in a ManagementException.
			app.saveConfigFile(configFile, contents);
		}
		catch (IOException ex) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getConfigFile", "IOERROR_SAVING_CONFIG_FILE", new Object[] { appName, configFile, ex }, ex);
			throw new ManagementException(ex);
		}		
	}	
	
	public static void saveSelfConfigFile(String configFile, String contents) throws ManagementException
	{
		saveConfigFile(getSelfName(), configFile, contents);
	}	

	/**
	 * Asks the app to stop, then blocks until it reports STOPPED or ALLOWABLE_WAIT_TIMEOUT runs
	 * out; a false result throws, which aborts delete before the tree is removed.
	 */
	private static void stopApp(ManagedApplication app) throws ManagementException {
		app.stop();
		boolean success  = app.waitForStatusToEqual(Application.Status.STOPPED, ALLOWABLE_WAIT_TIMEOUT);
		if (!success) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "APP_DID_NOT_STOP_IN_ACCEPTABLE_TIME", new Object[] { app.getName(), app.getAppHome() });
			throw new ManagementException("Application did not stop in acceptable time: " + app.getAppHome());
		}
	}
}
