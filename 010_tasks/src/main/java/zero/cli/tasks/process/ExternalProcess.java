package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * Base object for invoking external processes.  Wraps up the 
 * the guts of creating the process in the host OS, attaches
 * and forwards the stdout and stderr.
 * <p>Typical usage..</p>
 * <CODE>
 * ExternalProcess p = new ExternalProcess();<br/>
 * p.setCommandArgs(command);<br/>
 * p.setWorkingDir(workingdir);<br/>
 * p.execute();<br/>
 * int exitcode = p.getExitcode();<br/>
 * </CODE>
 *
 */
public class ExternalProcess {

    private static final String CLASS_NAME = ExternalProcess.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Decided once at class load from the os.name property.
     */
    public static final boolean IS_WINDOWS =
        System.getProperty("os.name").startsWith("Win");

    public static final String WINDOWS_SHELL_CMD_PREFIX = "cmd";
    public static final String NIX_SHELL_CMD_PREFIX = "sh";

    public static final String javaHome = System.getProperty("java.home");
    
    private String[] commandArgs = null;
    private File workingDir = null;

    private boolean executed = false;
    /**
     * Starts as 1 so that an instance that failed to launch never reports success.
     */
    private int exitcode = 1;  // default is an 'error'
    /**
     * Holds the combined stdout and stderr lines once execute has run.
     */
    private String output = "";

    private File appHome = null;

    private boolean failOnError = true;

    public ExternalProcess() throws ExternalProcessException, CliException, IOException {
        this(null);
    }

    public ExternalProcess(File appHome) throws ExternalProcessException, CliException, IOException {
        this.appHome = appHome;
    }

    
    public String[] getCommandArgs() {
        return this.commandArgs;
    }
    public void setCommandArgs(String ... commandArgs) {
        this.commandArgs = commandArgs;
    }
    public File getWorkingDir() {
        return this.workingDir;
    }
    public void setWorkingDir(File wd) {
        this.workingDir = wd;
    }
    public int getExitcode() {
        return this.exitcode;
    }
    public String getOutput() {
        return this.output;
    }


    public void execute() throws ExternalProcessException {
        // this instance can only be exeucted once!
        if (this.executed) {
            throw new ExternalProcessException(
                "External Tool Processes can only be executed once");
        }
        this.executed = true;
        
        List<String> completeCmd = getCommand();

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "execute",
                "Running command [" + completeCmd + "]");
        }

        String[] cmdArray = new String[completeCmd.size()];
        cmdArray = completeCmd.toArray(cmdArray);
        try {
            // launch the process
            final ProcessBuilder pb = new ProcessBuilder(cmdArray);
            // A null working directory makes the child inherit the current directory.
            pb.directory(this.workingDir);
            Map<String, String> env = pb.environment();
            // Subclasses add variables here to the child's inherited environment before it starts.
            setEnvironment(env);
            final Process process = pb.start();
            // wrap the process in a receptor for stdout and std err - this
            // will manage noise
            LoggingProcessWrapper wrapper = new LoggingProcessWrapper(process);
            // wait for the proces to end
            exitcode = wrapper.waitFor();
            output = wrapper.getOutput();
        } catch (Exception ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute",
                Messages.getString("Process.errorRunningCommand", completeCmd,
                    ex), ex);
            // Launch and wait failures, including interrupts, are always thrown regardless of
            // failOnError.
            throw new ExternalProcessException(ex);
        }
        // With failOnError off, a nonzero exit is only recorded, and the caller must check
        // getExitcode.
        if (exitcode != 0 && isFailOnError()) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute",
                Messages.getString("Process.cmdDidNotCompleteSuccessfully", completeCmd));
            throw new ExternalProcessException(
                "Command did not complete successfully: " + completeCmd);
        }
    }

    /**
     * Get the CLI, as a list of strings, that will be used to execute the
     * command. The base implementation uses the command args as they are.
     *
     * @return A list of strings that comprise the command.
     */
    protected List<String> getCommand() throws ExternalProcessException {
        List<String> completeCmd = new ArrayList<String>();
        // Fails with a NullPointerException if setCommandArgs was never called.
        Collections.addAll(completeCmd, getCommandArgs());
        return completeCmd;
    }


    /**
     * Set up any environment variables needed to run a shell command
     */
    protected void setEnvironment(Map<String, String> env) {
        // no op in the base
    }

    public File getAppHome() {
        return appHome;
    }

    /**
     * Set the application home folder
     * @param appHome
     */
    public void setAppHome(File appHome) {
        this.appHome = appHome;
    }

    /**
     * Returns true if an exception should be thrown when an exit
     * code of non-zer is recieved
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    /**
     * @param failOnError
     */
    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    
}
