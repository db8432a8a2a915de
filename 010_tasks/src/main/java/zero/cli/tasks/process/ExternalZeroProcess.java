package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ExternalZeroProcess extends ExternalProcess{

    private static final String CLASS_NAME = ExternalZeroProcess.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * This hides the inherited constants of the same names; the values are the same.
     */
    public static final boolean IS_WINDOWS =
        System.getProperty("os.name").startsWith("Win");

    
    public static final String ZERO_TOOLS_WIN_CMD = "zero.bat";
    public static final String ZERO_TOOLS_NIX_CMD = "zero";
    public static final String WINDOWS_SHELL_CMD_PREFIX = "cmd";
    public static final String NIX_SHELL_CMD_PREFIX = "sh";

    public static final String javaHome = System.getProperty("java.home");

    private File zeroHome = null;

    public ExternalZeroProcess() throws ExternalProcessException, CliException, IOException {
        this(null);
    }

    public ExternalZeroProcess(File appHome) throws ExternalProcessException, CliException, IOException {
        super(appHome);
        // Construction fails unless a ZERO home directory can be found, so getZeroHome never
        // returns null on a built instance.
        this.zeroHome = findZerohome(appHome);
        if (zeroHome == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                "ExternalZeroToolsProcess", Messages
                    .getString("Process.unableToFindZeroHome"));
            throw new ExternalProcessException("Unable to locate zerohome");
        }

    }
    
    /**
     * Return the location of ZERO home.
     */
    public File getZeroHome() {
        return zeroHome;
    }

    /**
     * Set up any environment variables for Zero commands
     */
    @Override
    protected void setEnvironment(Map<String, String> env) {
        // The child runs with this JVM's java.home as its JAVA_HOME.
        env.put("JAVA_HOME", javaHome);
        env.put("ZERO_EXIT_CMD", "true");
    }

    /**
     * Find ZERO_HOME for the given app home, or for the configured root
     * (or the current directory) if no app home is given.
     */
    protected File findZerohome(File appHome) throws CliException, IOException {
        File rootDir = null;
        if (appHome != null) {
            rootDir = appHome;
        } else {
            String root = null;
            if (GlobalContext.getContext() != null) {
                // Without an app home, the configured /config/root is used when a global context
                // exists; otherwise the current directory.
                root = (String)GlobalContext.zget("/config/root");
            }
            if (root != null) {
                rootDir = new File(root);
            } else {
                rootDir = new File(".");
            }
        }
        return findZerohomeFromAppHome(rootDir);
    }

    protected File findZerohomeFromAppHome(File appHome) throws CliException, IOException {
        File result = null;
        // try and load the zerohome property from the resolved properties file
        File propsFile = ToolsUtils.getZeroResolvedProperty(appHome);
        Properties resolvedProps = ToolsUtils.getProperties(propsFile);
        // The resolved properties file takes precedence; the ZERO_HOME environment variable is
        // used only when it gives no value.
        if (resolvedProps != null && resolvedProps.containsKey("zerohome")) {
            result = new File(resolvedProps.getProperty("zerohome"));
        }
 
        // as a fallback, lets try and grab it from the env
        if (result == null) {
            LogHelper
                .log(
                    logger,
                    Level.FINEST,
                    CLASS_NAME,
                    "findZerohomeFromAppHome",
                    "zerohome not found - trying to use backup of ZERO_HOME env");
            String zerohomeEnv = System.getenv("ZERO_HOME");
            if (zerohomeEnv != null) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME,
                    "fineZerohomeFromAppHome", "Found ZERO_HOME with value of " + zerohomeEnv);
                result = new File(zerohomeEnv);
            }
        }

        // only accept an existing directory
        if (result != null && !result.isDirectory()) {
            result = null;
        }
        return result;
    }
    
    /**
     * Goes up the parent chain to the first explicitly set level, using ALL if none is found.
     */
    private Level getLoggingLevel(Logger logger) {
        Level result = null;
        Level currentLoggersLevel = logger.getLevel();
        if (currentLoggersLevel != null) {
            result = currentLoggersLevel;
        } else {
            Logger parentLogger = logger.getParent();
            if (parentLogger != null) {
                result = getLoggingLevel(parentLogger);
            } else {
                // nothing found - return the root
                result = Level.ALL;
            }
        }
        return result;
    }



        
    /**
     * Get the CLI, as a list of strings, that will be used to execute the zero
     * command. If setup for Windows, we will use "cmd /c" to run the command. If
     * not setup for Windows, the zero script is run directly.
     *
     * @return A list of strings that comprise the command.
     */
    @Override
    protected List<String> getCommand() throws ExternalProcessException {

        final List<String> baseCommand = new ArrayList<String>(10);
        String zeroExecutable;
        // On Windows the batch script needs cmd /c to run; elsewhere the script is run directly.
        if (IS_WINDOWS) {
            // Wrap the command in a windows shell
            baseCommand.add(WINDOWS_SHELL_CMD_PREFIX);
            baseCommand.add("/c");
            zeroExecutable = ZERO_TOOLS_WIN_CMD;
        } else {
            zeroExecutable = ZERO_TOOLS_NIX_CMD;
        }
        File cmd = new File(getZeroHome(), zeroExecutable);
        if (cmd.isFile()) {
            String cmdPath = null;
            try {
                // The canonical path is preferred, and the absolute path is used if it cannot be
                // resolved.
                cmdPath = cmd.getCanonicalPath();
            } catch (IOException e) {
                cmdPath = cmd.getAbsolutePath();
            }
            baseCommand.add(cmdPath);
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                "ExternalZeroToolsProcess", Messages.getString(
                    "Process.unableToFindUsableZeroCmd", zeroHome));
            throw new ExternalProcessException("Unable to find usable zero cmd");
        }

        // The loglevel option is added only when this logger logs at FINE, so the child's logging
        // follows the caller's.
        if (logger.isLoggable(Level.FINE)) {
            baseCommand.add("-loglevel=" + getLoggingLevel(logger));
        }
        
        // Append the rest of the passed in command
        List<String> completeCmd = new ArrayList<String>(baseCommand);
        // The caller's arguments follow the executable and any loglevel option.
        Collections.addAll(completeCmd, getCommandArgs());
        return completeCmd;
    }
}
