package zero.management.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.utils.Utils;

/**
 * Class for handling the actual external processes for zero, zero.bat and
 * similar tools.
 */
public class ExternalZeroToolsProcess {

    private static final String CLASS_NAME = ExternalZeroToolsProcess.class.getName();
    private static final Logger logger =
            Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");


    public static final String ZERO_TOOLS_BACKGROUND_START_CMD = "start";

    /**
     * Read once at class load; a missing os.name property would fail class initialisation here.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win");

    public static final String ZERO_TOOLS_WIN_CMD = "zero.bat";
    public static final String ZERO_TOOLS_NIX_CMD = "zero";

    public static final String WINDOWS_SHELL_CMD_PREFIX = "cmd";
    public static final String NIX_SHELL_CMD_PREFIX = "sh";


    /**
     * Passed as JAVA_HOME to every child, so tools run with the same JRE as this process.
     */
    public static final String javaHome = System.getProperty("java.home");

    private File zeroHome = null;
    private List<String> baseCommand;
    /**
     * Null means no extra arguments are appended to the base command.
     */
    private String[] commandArgs = null;
    private File workingDir = null;

    private boolean executed = false;
    /**
     * Stays -1 when the launch throws before the wait finishes.
     */
    private int exitcode = -1;
    private String output = "";


    /**
     * Constructor
     * @throws ExternalProcessException if zerohome is not found
     *                                  or there is a problem instantiating the base command
     */
    public ExternalZeroToolsProcess() throws ExternalProcessException {
        // Null home makes findZerohome use the configured root or the current directory.
        this(null);
    }

    /**
     * construct with an appliocation home directory
     *
     * @param appHome the application home directory, or null to use the configured root
     * @throws ExternalProcessException if zerohome is not found
     *                                  or there is a problem instantiating the base command
     */
    public ExternalZeroToolsProcess(File appHome) throws ExternalProcessException {
        super();

        zeroHome = findZerohome(appHome);
        if (zeroHome == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ExternalZeroToolsProcess",
                    "UNABLE_TO_FIND_ZEROHOME"
            );
            throw new ExternalProcessException("Unable to locate zerohome");
        }

        // The old CLI layout is rejected even when zerohome was found.
        if (Utils.isZerohomeOldCLI(zeroHome)) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ExternalZeroToolsProcess",
                    "ZEROHOME_CONTAINS_OLD_CLI", zeroHome);
            throw new ExternalProcessException("Management API does not work with old CLI, zerohome=" + zeroHome);
        }

        // Null here means the zero executable is missing from zerohome.
        baseCommand = createZeroBaseCmd();
        if (baseCommand == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ExternalZeroToolsProcess",
                    "UNABLE_TO_FIND_USABLE_ZERO_CMD", zeroHome);
            throw new ExternalProcessException("Unable to find usable zero cmd");
        }
    }

    /**
     * @return the zerohome that the external tool is invoking
     */
    public File getZeroHome() {
        return zeroHome;
    }

    /**
     * @return the commandArgs passed to the process. Note this does not
     * include the base command such as  "zero.bat" are "sh zero.bat".
     * Note you can safely check for null for empty ararys
     */
    public String[] getCommandArgs() {
        return commandArgs;
    }

    /**
     * @param commandArgs the commandArgs to pass to the process. Note you
     * do not need to include the base command such as  "zero.bat" are "sh zero.bat".
     */
    public void setCommandArgs(String... commandArgs) {
        this.commandArgs = commandArgs;
    }

    /**
     * @return the directory the process is running in
     */
    public File getWorkingDir() {
        return workingDir;
    }

    /**
     * @param workingDir the the directory for the process to run in - should be an
     * absolute path name
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * @return the exitcode of the process after it has been run or -1 if it has not been run.
     * A value of 0 is running successfully
     */
    public int getExitcode() {
        return exitcode;
    }

    /**
     * @return the combined combined output of the std out and std err of the process after it has been run.
     * Note that lines from stdout/stderr will not in general be interleaved in their relative ordering
     */
    public String getOutput() {
        return output;
    }

    /**
     * Runs the process and waits for it to complete. Can only be run once.
     * On completion the exitcode and output are available via getExitcode() and getOutput()
     * @throws ExternalProcessException if there is a problem running the process,
     * it has already been run or the exit code was non-zero
     */
    public void execute() throws ExternalProcessException {
        if (executed) {
            throw new ExternalProcessException("External Tool Processes can only be executed once");
        }
        // Set before launching, so a failed run still cannot be retried on this instance.
        executed = true;

        List<String> completeCmd = new ArrayList<String>(baseCommand);
        if (getCommandArgs() != null) {
            // Arguments follow the base command, e.g. [cmd, /c, C:\zh\zero.bat, start] on Windows.
            Collections.addAll(completeCmd, getCommandArgs()); // add the args but only if they are not null
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "execute", "Running command [" + completeCmd + "]");
        }

        String[] cmdArray = completeCmd.toArray(new String[completeCmd.size()]);

        try {
            ProcessBuilder pb = new ProcessBuilder(cmdArray);
            // A null working directory makes the child inherit this process's current directory.
            pb.directory(workingDir);

            Map<String, String> env = pb.environment();
            env.put("JAVA_HOME", javaHome);

            Process process = pb.start();
            LoggingProcessWrapper wrapper = new LoggingProcessWrapper(process);
            // Exit code and output are both set before the non-zero check, so they stay readable
            // after the exception.
            exitcode = wrapper.waitFor();
            output = wrapper.getOutput();
        } catch (Exception ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute", "ERROR_EXECUTING_ZERO_TOOLS_CMD",
                    new Object[]{ex, completeCmd}, ex);
            throw new ExternalProcessException(ex);
        }

        if (exitcode != 0) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute", "CMD_DID_NOT_COMPLETE_SUCCESSFULLY", new Object[]{completeCmd});
            throw new ExternalProcessException("Command did not complete successfully: "+completeCmd);
        }
    }


    protected File findZerohome(File appHome) {
        File rootDir = null;
        if (appHome != null) {
            rootDir = appHome;
        } else {
            String root = null;
            // The configured root is consulted only when a global context exists; otherwise the
            // current directory is used.
            if (GlobalContext.getContext() != null) {
                root = (String)GlobalContext.zget("/config/root");
            }
            if (root != null) {
                rootDir = new File(root);
            } else {
                rootDir = new File(".");
            }
        }

        return Utils.findZerohomeFromAppHome(rootDir);
    }

    protected List<String> createZeroBaseCmd() {
        List<String> result = new ArrayList<String>(10);

        String zeroExecutable; // it will either be "zero" or "zero.bat" depending on OS
        if (IS_WINDOWS) {
            // Windows batch files need cmd /c to run under ProcessBuilder.
            result.add("cmd");
            result.add("/c");
            zeroExecutable = ZERO_TOOLS_WIN_CMD;
        } else {
            zeroExecutable = ZERO_TOOLS_NIX_CMD;
        }
        File cmd = new File(getZeroHome(), zeroExecutable);
        if (cmd.isFile()) {
            String cmdPath = null;
            try {
                cmdPath = cmd.getCanonicalPath();
            } catch (IOException ex) {
                // Falls back to the absolute path when canonicalisation fails, so the command is
                // still usable.
                cmdPath = cmd.getAbsolutePath();
            }
            result.add(cmdPath);
            // The child's log level is passed on only when FINE is enabled here, mirroring the
            // effective level.
            if (logger.isLoggable(Level.FINE)) {
                result.add("-loglevel="+getLoggingLevel(logger));
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Walks up the parents for the first explicit level; if none is set anywhere, ALL is returned.
     */
    private static Level getLoggingLevel(Logger logger) {
        Level currentLoggersLevel = logger.getLevel();
        Level result;

        if (currentLoggersLevel != null) {
            result = currentLoggersLevel;
        } else {
            Logger parentLogger = logger.getParent();
            if (parentLogger != null) {
                result = getLoggingLevel(parentLogger);
            } else {
                result = Level.ALL;
            }
        }
        return result;
    }

}
