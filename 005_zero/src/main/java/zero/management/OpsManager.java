/*
 * Reports status, info and statistics for the applications next to this one, and starts, stops and
 * recycles them. Single-app calls check the name, look up the Application under getParentDir, and
 * log and throw ManagementException when it is missing or, for stats, stop and recycle, not
 * managed. Self variants use getSelfName. The All variants scan the parent directory with
 * ApplicationFilter and act on each app found, skipping apps that do not qualify instead of
 * failing, except startAll, which starts every app found.
 */
package zero.management;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;

public class OpsManager extends Manager {
	private static final String CLASS_NAME = OpsManager.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

	/**
	 * Same single-segment rule as in ConfigManager: null, empty, "." and ".." and any name with a
	 * separator fail, e.g. "a/b".
	 */
	private static boolean isAppName(String name) {
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& new File(name).getName().equals(name);
	}

	/**
	 * Only started, managed apps appear; the others are left out of the map, not given an empty
	 * entry.
	 */
	public static Map<String, Object> getAllStats() {
		Map<String, Object> jo = new HashMap<String, Object>();
		
		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			if (app != null && app.getStatus() == Application.Status.STARTED) {
				if (app instanceof ManagedApplication) {
					jo.put(app.getName(), ((ManagedApplication) app).getStats());
				}
			}
		}
		return jo;
		
	}

	public static Map<String, Object> getStats(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		// An invalid name is reported as a missing app, so no lookup is done for a path that
		// contains separators.
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStats", "STATS_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}

		// Stats come only from ManagedApplication, so an unmanaged app is an error here rather
		// than an empty result.
		if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStats", "STATS_REQUESTED_FOR_NON_MANAGED_APP", new Object[] { name, appDir });
			throw new ManagementException("Application not managed:" + appDir);
		}
		
		return ((ManagedApplication) app).getStats();
	}
	
	public static Map<String, Object> getSelfStats() throws ManagementException {
		return getStats(getSelfName());
	}

	/**
	 * Each app found is listed with its status as a string, e.g. STARTED; null lookups are
	 * skipped.
	 */
	public static Map<String, Object> getAllStatus() {
		Map<String, Object> jo = new HashMap<String, Object>();
		
		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			if (app != null) {
				jo.put(app.getName(), app.getStatus().toString());
			}
		}
		return jo;
		
	}

	public static Map<String, Object> getStatus(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStatus", "STATUS_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}
		
		// The key is the requested name, not app.getName() as in getAllStatus.
		Map<String, Object> jo = new HashMap<String, Object>();
		jo.put(name, app.getStatus().toString());
		return jo;
	}

	public static Map<String, Object> getSelfStatus() throws ManagementException {
		return getStatus(getSelfName());
	}
	
	/**
	 * Same scan as getAllStatus, but each value is the app's getInfo result.
	 */
	public static Map<String, Object> getAllInfo() {
		Map<String, Object> jo = new HashMap<String, Object>();
		
		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			if (app != null) {
				jo.put(app.getName(), app.getInfo());
			}
		}
		return jo;		
	}

	public static Map<String, Object> getInfo(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getInfo", "INFO_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}
		
		Map<String, Object> jo = new HashMap<String, Object>();
		// As in getStatus, the key is the requested name, not app.getName().
		jo.put(name, app.getInfo());
		return jo;
		
	}

	public static Map<String, Object> getSelfInfo() throws ManagementException {
		return getInfo(getSelfName());
	}
	
	/**
	 * Sends stop to each managed app without waiting for it, unlike ConfigManager's stopApp;
	 * unmanaged apps are skipped.
	 */
	public static void stopAll() {
		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			if (app instanceof ManagedApplication) {
				((ManagedApplication) app).stop();
			}
		}
		
	}

	public static void stop(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "STOP_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}

		// The managed check guards the call even though stop is then called through the
		// Application type.
		if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "STOP_REQUESTED_FOR_NON_MANAGED_APP", new Object[] { name, appDir });
			throw new ManagementException("Application not managed:" + appDir);
		}

		app.stop();		
	}	

	/**
	 * Uses getSelfName, so the same existence and managed checks apply to this application.
	 */
	public static void stopSelf() throws ManagementException {
		stop(getSelfName());
	}

	/**
	 * Recycles only managed apps; the others are skipped without error.
	 */
	public static void recycleAll() {

		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			if (app instanceof ManagedApplication) {
				((ManagedApplication) app).recycle();
			}
		}		
	}

	public static void recycle(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			// The log entries for recycle use the restart message keys and method name.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "restart", "RESTART_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}

		if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "restart", "RESTART_REQUESTED_FOR_NON_MANAGED_APP", new Object[] { name, appDir });
			throw new ManagementException("Application not managed:" + appDir);
		}

		((ManagedApplication) app).recycle();
	}	

	public static void recycleSelf() throws ManagementException {
		recycle(getSelfName());
	}	

	/**
	 * Unlike the other All methods, this calls start on every app found, with no null or managed
	 * check.
	 */
	public static void startAll() {

		File p = getParentDir();
		
		File[] files = p.listFiles(new ApplicationFilter());
		for (File appDir : files) {
			Application app = Application.getApplication(appDir);
			app.start();
		}
	}

	/**
	 * Start needs only an existing app; unlike stop and recycle, an unmanaged app is accepted.
	 */
	public static void start(String name) throws ManagementException {
		File p = getParentDir();
		File appDir = new File(p, name);
		Application app = isAppName(name) ? Application.getApplication(appDir) : null;
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "start", "START_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] { name, appDir });
			throw new ManagementException("Application does not exist:" + appDir);
		}
		app.start();
	}
}
