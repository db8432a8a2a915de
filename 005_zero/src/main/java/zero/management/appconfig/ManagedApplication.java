/*
 * Controls one application's lifecycle and statistics. When the application is the one running
 * this code (isThisApp), it acts in-process through CFUtils and Monitor; otherwise it sends HTTP
 * requests through OpsManagerHandler to the application's base URL. Starting always launches an
 * external zero tools process with the background "start" argument, and tries at most twice. Stop,
 * recycle and stats for another application act only when getStatus reports STARTED. Failures are
 * logged at SEVERE and never thrown to the caller.
 */
package zero.management.appconfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.CFUtils;
import zero.core.logging.LogHelper;
import zero.management.OpsManagerHandler;
import zero.management.process.ExternalProcessException;
import zero.management.process.ExternalZeroToolsProcess;
import zero.monitor.Monitor;

/**
 * Class that represents a managed appication
 */
public class ManagedApplication extends Application {

    private static final String CLASS_NAME = ManagedApplication.class.getName();
    /**
     * Uses the same messages resource bundle name as the other management classes, so the
     * upper-case SEVERE texts used below go through this logger.
     */
    private static final Logger logger =
            Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    /** key for the stats data in the map returned by getStats() */
    public static final String MONITORED_STATS_INFO_KEY = "monitoredStats";

    /**
     * Constructor
     * @param appHome root directory of the application, should be an absolute path name
     */
    public ManagedApplication(File appHome) {
        super(appHome);
    }

    @Override
    public void start() {
        final String methodName = "start";
        // The isLoggable guard skips building the concatenated message when FINE is off.
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Start requested for application ["+getName()+"]");
        }

        // Start does nothing when the application is already STARTED; every other status leads to
        // a start attempt.
        if (getStatus() != Status.STARTED) {
            Exception failureReason = null;
            // Each attempt needs a new process object because execute runs only once per instance.
            // The constructor can itself throw when no zerohome or usable zero command is found,
            // and that counts as a failed attempt.
            ExternalZeroToolsProcess zerocmd;
            try {
                zerocmd = new ExternalZeroToolsProcess(getAppHome());
                executeStartCommand(zerocmd);
            } catch (ExternalProcessException ex) {
                failureReason = ex;
            }

            // The second attempt runs the same start command on a new process object. On success
            // it clears failureReason, so no SEVERE message is logged.
            if (failureReason != null) {
                // retry the start once more with a fresh process
                try {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                                "Failure occurred trying to trying to run shell based zero cmd, " +
                                "will use backup direct java invocation: " + failureReason,
                                failureReason);
                    }
                    zerocmd = new ExternalZeroToolsProcess(getAppHome());
                    executeStartCommand(zerocmd);
                    failureReason = null;
                } catch (ExternalProcessException ex) {
                    // The second attempt's exception appears only in this FINE log; failureReason
                    // still holds the first attempt's exception.
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                                "Back up direct java invocation failed also: " + ex, ex);
                    }
                }
            }

            // failureReason is non-null here only when both attempts threw. The first attempt's
            // exception is the one reported.
            if (failureReason != null) {
                // both start attempts failed - notify
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName, "START_APP_FAILED", failureReason,
                              failureReason);
            }
        }
    }

    /**
     * Sets the arguments to "start" and the working directory to the application home, then runs
     * the process and waits for it. execute throws on a non-zero exit code, so a command that ran
     * but failed also triggers the retry in start. Exit code and output are therefore logged only
     * after a successful run.
     */
    private void executeStartCommand(ExternalZeroToolsProcess zerocmd)
            throws ExternalProcessException {
        final String methodName = "start";
        zerocmd.setCommandArgs(ExternalZeroToolsProcess.ZERO_TOOLS_BACKGROUND_START_CMD);
        zerocmd.setWorkingDir(getAppHome());
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
                    "Staring application via "+zerocmd.getClass().toString() +
                    ", commandArgs = "+ExternalZeroToolsProcess.ZERO_TOOLS_BACKGROUND_START_CMD);
        }
        zerocmd.execute();
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit Code of start = "+zerocmd.getExitcode());
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Output start = "+zerocmd.getOutput());
        }
    }

    @Override
    public void stop() {
        final String methodName = "stop";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Stop requested for application ["+getName()+"]");
        }

        // For this application, a stop is requested directly whatever the recorded status. For
        // another application, nothing happens unless it is STARTED.
        if (isThisApp()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Stopping directly via Main.requstStop()");
            }

            CFUtils.requestStop();
        } else if (getStatus() == Status.STARTED) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Stopping via URL");
            }

            // not this app - need to use opsmgr handler to stop ...
            URL baseUrl = getBaseURL();
            try {
                // An IOException is logged with the base URL and the exception as message
                // parameters and is not rethrown, so stop returns normally either way.
                OpsManagerHandler.stopApplication(baseUrl);
            } catch (IOException ioex) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
                        "FORCE_STOP_OTHER_APP_FAILED", new Object[]{baseUrl, ioex}, ioex);
            }
        }
    }

    /**
     * Restarts the application
     */
    public void recycle() {
         final String methodName = "recycle";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Restart requested for application ["+getName()+"]");
        }

        // Same dispatch as stop: an in-process recycle for this application, an HTTP restart only
        // when another application is STARTED.
        if (isThisApp()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Restarting directly via Main.requstStop()");
            }

            CFUtils.requestRecycle();
        } else if (getStatus() == Status.STARTED) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Restarting via URL");
            }
            // not this app - need to use opsmgr handler to restart ...
            URL baseUrl = getBaseURL();
            try {
                OpsManagerHandler.restartApplication(baseUrl);
            } catch (IOException ioex) {
                // As in stop, a failed restart request is only logged.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
                        "FORCE_RESTART_OTHER_APP_FAILED", new Object[]{baseUrl, ioex}, ioex);
            }
        }
    }

    /**
     * Gets the stats for the managed application.
     * @return a map of stats, or null if the application is not started.<br>
     *         For this application the stats are stored under "monitoredStats"
     */
    public Map<String, Object> getStats() {
        final String methodName = "getStats";
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Stats requested for application ["+getName()+"]");
        }

        // Returns null, not an empty map, when the application is not started, so callers can tell
        // the two cases apart.
        if (getStatus() != Status.STARTED) {
            return null;
        }

        // For this application the map gets one entry; for another application it is replaced
        // entirely by the map from the handler.
        Map<String, Object> stats = new HashMap<String, Object> ();

        if (isThisApp()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Retrieving stats directly via getMonitorData()");
            }
            stats.put(MONITORED_STATS_INFO_KEY, Monitor.getMonitorData());
        } else if (getStatus() == Status.STARTED) {
           if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Retrieving Status via URL");
            }
            // not this app - need to use opsmgr handler to get the status
            URL baseUrl = getBaseURL();
            try {
                // If this call throws, the empty map created above is returned. Callers then get
                // an empty map rather than null for a started application whose stats could not be
                // fetched.
                stats = OpsManagerHandler.getApplicationStats(baseUrl);
            } catch (IOException ioex) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, methodName,
                        "GET_STATUS_OTHER_APP_FAILED", new Object[] {baseUrl, ioex}, ioex);
            }
        }
        return stats;
    }

    /**
     * Method for finding the url to get status from
     * @return the status url, the base url if it cannot be resolved, or null if there is no base url
     */
    @Override
    protected URL getStatusUrl() {
        // Stays null when there is no base URL.
        URL result = null;
        URL baseUrl = getBaseURL();
        if (baseUrl != null) {
            try {
                // Standard relative resolution applies: a URI starting with "/" replaces the base
                // URL's path, while any other is resolved against the base path's last directory.
                result = new URL(baseUrl, OpsManagerHandler.RELATIVE_SELF_APPLICATION_URI);
            } catch (MalformedURLException ex) {
                result = baseUrl; // fall back to the base url
            }
        }
        return result;
    }

}
