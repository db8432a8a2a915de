package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * This class represents the base class of a Zero task.
 *
 */
public abstract class ZeroBaseTask {

    // used for logging within this class
    private final static String CLASS_NAME = ZeroBaseTask.class
	    .getCanonicalName();

    private static Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Exit code for a failed task; it is only written while the exit code is still 0, so an
     * earlier non-zero code is kept.
     */
    public final static int FAILED = 1; // runtime failure

    /**
     * Exit code for an item that already exists; it is set before the CliException is thrown so
     * the later FAILED check sees a non-zero value and leaves it alone.
     */
    public final static int ALREADY_EXISTS = 2; // warning returned if module
    // already exists

    // current repository
    private Repository repository;

    /**
     * This is the common code of all the 'zero' tasks. Each specific task must
     * extend this one. 2 generic methods must be defined in sub-classes:
     * <ul>
     * <li>runTask: the core of the task with the task specific code</li>
     * <li>getCommand: returns the command that is associated with task</li>
     * </ul>
     * A CliException only sets the exit code. Any other exception sets the
     * exit code and is rethrown (wrapped in a RuntimeException if needed)
     * after the failure message has been displayed.
     * 
     */
    public void onCliTask() {
	final String sourceMethod = "onCliTask";

	LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
		"ZeroBaseTask");

	// Holds any non-CliException so it can be passed to the failure message and rethrown after the
	// message has been logged.
	Throwable thrown = null;

	try {
	    List<String> args = getArgs();
            for (String arg : args) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                    "args = " + arg);
            }
	    // A subtask that catches its own CliException and only sets the exit code returns
	    // normally; the exit code read below, not the absence of an exception, decides success or
	    // failure.
	    runTask(args);
	} 
	catch (CliException ex) {
	    // if the exit code is still 0, update it to FAILED
	    // otherwise, keep the exit code already set.
	    if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
		GlobalContext.zput("/config/exitCode", new Integer(FAILED));
	    }
	} 
	catch (Exception ex) { 
	    thrown = ex;
	    // if the exit code is still 0, update it to FAILED
	    // otherwise, keep the exit code already set.
	    if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
		GlobalContext.zput("/config/exitCode", new Integer(FAILED));
	    }
	}

	// The exit code may have been set by runTask without any exception, for example by
	// ALREADY_EXISTS, so the message is chosen from it alone.
	int rc = (Integer) GlobalContext.zget("/config/exitCode", 0);
	if (rc != 0) {
	    displayFailureMessage(thrown);
	} else {
	    displaySuccessMessage();
	}

	// The rethrow comes after the message so the failure is always logged before the exception
	// leaves; checked exceptions are wrapped because this method declares none.
	if (thrown != null) {
	    if (thrown instanceof RuntimeException) {
		throw (RuntimeException) thrown;
	    } else {
		throw new RuntimeException(thrown);
	    }
	}
    }

    protected void displaySuccessMessage() {
	// The log records every message under "onCliTask", the method that calls it.
	final String sourceMethod = "onCliTask";
	
	String msg = Messages.getString("ZeroCmd.success", getCommand());
	LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
    }

    protected void displayFailureMessage(Throwable thrown) {
	final String sourceMethod = "onCliTask";
	
	LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, 
		Messages.getString("ZeroCmd.failed", getCommand(), getCommand()));
    }

    public abstract void runTask(List<String> args) throws CliException;

    public abstract String getCommand();

    /**
     * Gets the list of arguments to the command that will be either used to
     * execute the command or parsed for options. These arguments come from the
     * shell command line after the long name of the command
     * 
     * @return list of arguments (could be empty)
     */
    protected List<String> getArgs() {
	// The unchecked cast assumes "/event/args" holds a list of strings; if the key is absent this
	// returns whatever zget gives for it, and the for loop in onCliTask would fail on null.
	@SuppressWarnings("unchecked")
	List<String> args = (List<String>) GlobalContext.zget("/event/args");
	return args;
    }

    /**
     * Gets the Zero home location.
     * 
     * The location is taken from the zerohome system property
     * (-Dzerohome=......) and, if that is not set, from
     * ToolsUtils.getZeroHome().
     * 
     * @return The Zero home directory
     */
    protected static String getZeroHome() throws CliException {
	final String sourceMethod = "getZeroHome";
	
	// The system property takes precedence over ToolsUtils.getZeroHome(); the CliException is
	// thrown only when both are null.
	String zerohome = System.getProperty("zerohome");
	if (zerohome == null) {
	    zerohome = ToolsUtils.getZeroHome();
	}

	if (zerohome == null) {
	    String msg = Messages.getString("Zero.requiredParameter",
		    "zerohome");
	    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
	    throw new CliException();
	}
	return zerohome;
    }

    /**
     * Gets the Zero home location.
     * 
     * The location is taken from the zerohome system property
     * (-Dzerohome=......) and, if that is not set, from
     * ToolsUtils.getZeroHome().
     * 
     * @return The Zero home directory
     */
    public static File getZeroHomeFile() throws CliException {
	return new File(getZeroHome());
    }

    /**
     * Gets the current repository of modules.
     * 
     * @return the current repository to manipulate.
     * @throws CliException
     */
    public Repository getRepository() throws CliException {
	// The repository is built lazily once and reused; a repository passed to setRepository
	// replaces it, and setting null makes the next call rebuild it.
	if (repository == null) {
	    repository = new Repository(getZeroHomeFile(), getAppRoot());
	}
	return repository;
    }

    /**
     * Sets the current repository to manipulate.
     * 
     * @param repository the repository to use
     */
    public void setRepository(Repository repository) {
	this.repository = repository;
    }

    /**
     * Locates the current directory from where the CLI was launched.
     * 
     * this directory doesn't have to a be an application directory.
     * 
     * @return the directory representing the current working directory.
     */
    public static File getCurrentDir() {
	final String sourceMethod = "getCurrentDir";
	  
	String currentDir = System.getProperty("user.dir");
	// Returns null when user.dir is unset or does not exist, so callers must handle a null
	// directory.
	if (currentDir != null && new File(currentDir).exists()) {
	    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
		    "current dir is " + currentDir);
	    return new File(currentDir).getAbsoluteFile();
	} else {
	    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
		    "currentDir was not determined");
	    return null;
	}
    }

    public static boolean isZeroHome(File dir) throws CliException {
	boolean result = false;
	if (dir != null) { // avoid a NullPointerException
	    // Paths are compared through ToolsUtils.getPath on both sides; this may throw CliException
	    // when zero home cannot be found.
	    if (ToolsUtils.getPath(dir).equals(ToolsUtils.getPath(getZeroHomeFile()))) {
		result = true;
	    }
	}
	return result;
    }

    /**
     * Gets the current module location.
     * 
     * the application root is returned only if its resolved properties file
     * exists, otherwise null is returned.
     * 
     * @return the directory representing the location
     */
    public static File getResolvedAppRoot() {
	File app = getAppRoot();
        
	File result = null;
	try {
	    // Any CliException while locating the resolved property file is treated the same as the
	    // file being absent, and null is returned.
	    File resolved = ToolsUtils.getZeroResolvedProperty(app);
	    if (resolved.exists()) {
		result = app;
	    } else {
		result = null;
	    }
	} catch (CliException ex) {
	    result = null;
	}
	return result;
    }
    
    public static File getAppRoot() {
	File app = (File) GlobalContext.zget("/event/apphome");
        return app;
    }
    
    /**
     * Gets the dependency corresponding to the current application
     * @return the corresponding dependency
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    public static Dependency getCurrentDependency() 
        throws SAXException, ParserConfigurationException, IOException, CliException {
        Dependency dep = null;
        File ivyFile = ToolsUtils.getIvyFile(getAppRoot());
        // Returns null when the application has no ivy file, so callers must accept a null
        // dependency.
        if(ivyFile.exists()) {
            Document ivyDoc = IvyUtils.getDocument(ivyFile);
            dep = IvyUtils.getModule(ivyDoc);
        }
        return dep;
    }
}
