package zero.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.DuplicatedPrintStream;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.core.logging.LoggingOutputStream;
import zero.core.logging.StdOutErrLevels;

/**
 * Command-line entry point: parses options, fixes the application home, sets up logging, loads
 * configuration in a fixed order and fires the "cliTask" event.
 */
public class Main {
    /** The name of the class for logger and caller resolution. */

    private static final String CLASS_NAME = Main.class.getCanonicalName();

    /** Message resource base name. */

    private static final String RESOURCE_BUNDLE = "zero.kernel.messages";

    /** A cached instance of the java.util.logging.Logger. */

    private static Logger _logger;

    private static File _applicationRootDirectory;

    private static final Object _lock = new Object();

    private static boolean _notified;

    private static String APPHOME = "-apphome";
    private static String CLITASKSHOME = "-clitaskshome";
    private static final String PRECONFIG_COMMAND = "-pre";
    private static final String POSTCONFIG_COMMAND = "-post";
    private static final String LOGLEVEL_COMMAND = "-loglevel";
    private static final String LOGFILE_COMMAND = "-logfile";
    private static final String LOGPROP_COMMAND = "-logprop";
    
    /**
     * Zero CLI bootstrap mechanism. Main launches Zero CLI handler with task
     * specified by user.
     * 
     * @param args
     *            command line arguments
     */

    public static void main(String[] args) {
        // The exit code stored under /config/exitCode wins over rc; rc is only the fallback when
        // nothing was stored.
        int rc = 0;
        try {
            invoke(args);
            // If invoke returned without storing an exit code, the task is taken to still be
            // running and main blocks until notifyMain is called.
            if (!GlobalContext.zcontains("/config/exitCode")) {
                synchronized (_lock) {
                    // There is no loop around wait, so a spurious wakeup also ends the wait and
                    // exits the JVM.
                    if (!_notified) {
                        _lock.wait();
                    }
                }
            }
        }
        catch (Throwable e) {
            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "main", "UNCAUGHT_EXCEPTION", e);
            rc = -1;
        }
        rc = GlobalContext.zget("/config/exitCode", rc);
        System.exit(rc);
    }

    /**
     * Notify the waiting (started via {@link #main(String[])} that it is safe
     * to terminate JVM.
     */

    public static void notifyMain() {
        // If main is not waiting yet, the flag is recorded so main does not start waiting.
        synchronized (_lock) {
            _notified = true;
            _lock.notify();
        }
    }

    @SuppressWarnings("unchecked")
    public static void loadDependencies() {
        // Each name in the list is also a key under /config/dependencies/ whose value is that
        // dependency's root; a missing list throws NullPointerException.
        List<String> listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies");
        for (String dependency : listOfDependencies) {
            String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + dependency);
            File configFile = new File(dependencyRoot + "/config/zero.config");
            loadConfigFile(configFile);
        }
        
    }
    
    public static void invoke(String[] args) {
        try {
            ParsedArgs parsedArgs = null;
            try {
                // This is reset so a second call in the same JVM never reuses the home from an
                // earlier run.
                _applicationRootDirectory = null;
    
                try {
                    parsedArgs = processArgs(args);
                    
                    // get the application's root directory
                    if (parsedArgs.clitaskshome != null) {
                        // user supplied clitaskshome
                        _applicationRootDirectory = getAppHome(parsedArgs.clitaskshome);                    
                    } else {
                        // With no -clitaskshome the -apphome value is used, and when that is
                        // absent too, getAppHome falls back to user.dir.
                        _applicationRootDirectory = getAppHome(parsedArgs.apphome);
                    }

                    //Get the resolved.properties for application.
                    //At this point in bootstrap the logger is not initialized.
                    
                    //First try to locate the resolved properties file under the resolved home
                    File resolvedPropertiesFile = getResolvedPropertiesFile(_applicationRootDirectory);
                    // The application home is checked first and ZERO_HOME second; if ZERO_HOME is
                    // unset, new File(null) throws NullPointerException.
                    if (!resolvedPropertiesFile.exists()) {
                        //Resolved properties file not found in the resolved app home.
                        // Resolve properties file from ZERO_HOME.
                        resolvedPropertiesFile = getResolvedPropertiesFile(new File(System.getenv("ZERO_HOME")));
                    }
                    Properties resolvedProperties = loadProperties(resolvedPropertiesFile);
                    
                    // The system class loader is only extended when classpath.cli.bootstrap is
                    // present, even though the URLs added come from classpath.cli.
                    if (hasClasspathCliBootstrap(resolvedProperties)) {
                        addUrlsToSystemClassLoader(resolvedProperties);
                    }

                    // The logger is set up only after the class path is extended, so
                    // LoggingConfigurator and the stream redirect classes can come from the added
                    // entries.
                    initializeLogger(_applicationRootDirectory, parsedArgs, resolvedProperties);
                }
                finally {
                    // ensure we start with a prestine context
                    GlobalContext.setContext(new Context());
                }
            }
            catch (final IllegalArgumentException x) {
                // A bad argument or home directory has already printed its own message; only the
                // exit code is set, and main then exits without waiting.
                GlobalContext.zput("/config/exitCode", -1);
                return;
            }
    
            if (logger().isLoggable(Level.FINE)) {
                LogHelper.log(logger(), Level.FINE, CLASS_NAME, "processArgs",
                        "Application directory set to {0}",
                        new Object[] {_applicationRootDirectory.getAbsolutePath()});
            }

            // The context was replaced just above, so the resolved properties must be loaded into
            // the new context here, before any dependency config reads it.
            ConfigLoader.loadResolvedProperties(_applicationRootDirectory.getAbsolutePath());
            
            // load pre-task configuration (-pre command-line option)
            for (final String configPath : parsedArgs.preconfig) {
                // Missing -pre files are logged at FINE and skipped, not treated as errors.
                loadConfigFile(new File(configPath));
            }
            
            //Tasks that bypass task resolution
            List<String> baseTasks = new ArrayList<>();
            baseTasks.add("resolve");
            baseTasks.add("update");
            baseTasks.add("rollback");

            boolean loadConfig = true;
            // For resolve, update and rollback, config from dependencies listed before
            // zero.cli.tasks is skipped, presumably because those tasks may run while that config
            // is unresolved; from zero.cli.tasks on, config loads as usual.
            if(baseTasks.contains(parsedArgs.taskname)) {
                //If task is one of baseTasks, do not load config
                //from the dependencies listed before zero.cli.tasks.
                loadConfig = false;
            }

            // load configuration for the task
            @SuppressWarnings("unchecked")
            List<String> listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies");
            for (String dependency : listOfDependencies) {
                String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + dependency);

                //From zero.cli.tasks on, config is always loaded.
                if("zero.cli.tasks".equals(dependency)) {
                    // Once this is set it stays true, so the order of /config/dependencies decides
                    // which dependencies are skipped.
                    loadConfig = true;
                }
                if (loadConfig) {
                    File configFile = new File(dependencyRoot + "/config/zero.config");
                    loadConfigFile(configFile);
                }                
            }
            
            // load post-task configuration (-post command-line option)
            for (final String configPath : parsedArgs.postconfig) {
                loadConfigFile(new File(configPath));
            }

            // load all handlers
            EventEngine.loadHandlers();
            // Handlers are loaded from the config merged above, so this step must come after all
            // of the -pre, dependency and -post config.
            Context context = GlobalContext.getContext();
            context.getTypeRegistry().initializeHandlerRegistry(context);
                
            // set the default tmp directory
            if (!GlobalContext.zcontains("/config/tmpDir")) {
                GlobalContext.zput("/config/tmpDir", System.getProperty("java.io.tmpdir"));
            }
    
            // A stored exit code of 0 from this point makes main skip the wait; a task that runs
            // asynchronously has to remove or replace it before returning.
            GlobalContext.zput("/config/exitCode", 0);
    
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("task", parsedArgs.taskname);
            data.put("args", parsedArgs.taskargs);
            
            // This is the raw -apphome value resolved again, not _applicationRootDirectory, so
            // with -clitaskshome the task still sees the application's own home.
            data.put("apphome", getAppHome(parsedArgs.apphome));
            
            // fire CLI event
            try {
                EventEngine.fire("cliTask", data, new OneDispatcher());
            }
            catch (final FileNotFoundException e) {
                // this is a valid user input problem (i.e. invalid module name)
                if (GlobalContext.zget("/config/exitCode", 0) == 0) {
                    // An exit code the task already set to a non-zero value is kept.
                    GlobalContext.zput("/config/exitCode", -1);
                }
                return;
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        catch (RuntimeException x) {
            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "invoke", "UNHANDLED_ERROR", x.getMessage(), x);
            // Everything that escapes as a RuntimeException ends up here and gives exit code -1,
            // unless the task already stored a non-zero code.
            if (GlobalContext.zget("/config/exitCode", 0) == 0) {
                GlobalContext.zput("/config/exitCode", -1);
            }
        }
    }
    
    /**
     * Process command-line arguments.
     * 
     * @param args
     *            command line arguments
     * @return parsed info from the arguments
     */

    private static ParsedArgs processArgs(String[] args) {
        ParsedArgs parsedArgs = new ParsedArgs();
        
        int argTaskIndex = processMainArgs(args, parsedArgs);
        argTaskIndex = processTaskName(args, argTaskIndex, parsedArgs);

        // Everything after the task name goes to the task untouched, including arguments that
        // start with "-".
        for (int i = argTaskIndex; i < args.length; ++i)
            parsedArgs.taskargs.add(args[i]);

        return parsedArgs;
    }

    public static void printError(String key) {
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        try {
            System.err.println(rb.getString(key));
        }
        catch (MissingResourceException e) {
            // message not found; print the key
            System.err.println('!' + key + '!');
        }
    }

    /**
     * args are placed into the message with MessageFormat; a missing key prints the key between
     * '!' marks rather than throwing.
     */
    public static void printError(String key, Object ... args) {
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        try {
            String message = rb.getString(key);
            System.err.println(MessageFormat.format(message, args));
        }
        catch (MissingResourceException e) {
            // message not found; print the key
            System.err.println('!' + key + '!');
        }
    }


    /**
     * Go through the command main command line arguments. When we encounter
     * something that is not a recognized "main" argument, stop and return the
     * index so that the caller might recognize the task argument and its
     * arguments.
     * 
     * @param args
     *            command line arguments to check
     * @param parsedArgs
     *            pragmatic bucket to put the result
     * @return index in {@code args} where processing stopped (normally the task
     *         argument)
     */

    private static int processMainArgs(String[] args, ParsedArgs parsedArgs) {
        int i = 0;
        for (i = 0; i < args.length; ++i) {
            // Options match on a prefix and need "=", so "-apphome" given without a value reaches
            // the "-" branch and is rejected.
            if (args[i].startsWith(APPHOME + "=")) {
                if (parsedArgs.apphome != null) {
                    printError("MORE_THAN_ONE_ARG", APPHOME);
                    throw new IllegalArgumentException();
                }
                String apphome = args[i].substring((APPHOME + "=").length());
                parsedArgs.apphome = apphome;
            }
            else if (args[i].startsWith(CLITASKSHOME + "=")) {
                if (parsedArgs.clitaskshome != null) {
                    printError("MORE_THAN_ONE_ARG", CLITASKSHOME);
                    throw new IllegalArgumentException();
                }
                String clitaskshome = args[i].substring((CLITASKSHOME + "=").length());
                parsedArgs.clitaskshome = clitaskshome;
            }
            else if (args[i].startsWith(PRECONFIG_COMMAND + "=")) {
                String preconfig = args[i].substring((PRECONFIG_COMMAND + "=").length());
                parsedArgs.preconfig.add(preconfig);
            }
            else if (args[i].startsWith(POSTCONFIG_COMMAND + "=")) {
                String postconfig = args[i].substring((POSTCONFIG_COMMAND + "=").length());
                parsedArgs.postconfig.add(postconfig);
            }
            else if (args[i].startsWith(LOGLEVEL_COMMAND + "=")) {
                String logLevel = args[i].substring((LOGLEVEL_COMMAND + "=").length());
                // handle shortcut version of the command (root level)
                parsedArgs.loglevels.add(".level=" + logLevel);
            }
            else if (args[i].startsWith(LOGLEVEL_COMMAND + ":") && args[i].indexOf("=") != -1) {
                String logArg = args[i].substring((LOGLEVEL_COMMAND + ":").length());
                parsedArgs.loglevels.add(logArg);
            }
            else if (args[i].startsWith(LOGFILE_COMMAND + "=")) {
                if (parsedArgs.logfile != null) {
                    printError("MORE_THAN_ONE_ARG", LOGFILE_COMMAND);
                    throw new IllegalArgumentException();
                }
                String logfile = args[i].substring((LOGFILE_COMMAND + "=").length());
                parsedArgs.logfile = logfile;
            }
            else if (args[i].startsWith(LOGPROP_COMMAND + ":") && args[i].indexOf("=") != -1) {
                String logprop = args[i].substring((LOGPROP_COMMAND + ":").length());
                parsedArgs.logprops.add(logprop);
            }
            else if (args[i].startsWith("-")) {
                printError("INVALID_CLI_ARG", args[i]);
                throw new IllegalArgumentException();
            }
            else {
                // The first argument that does not start with "-" ends option parsing and becomes
                // the task name.
                break;
            }
        }
        return i;
    }

    /**
     * Check if we have a task argument. If no argument present set {@code ParsedArgs.taskname} to {@code
     * help}.
     * 
     * @param args
     *            command line arguments to check
     * @param argTaskIndex
     *            the index in args that CAN be the task name argument
     * @param parsedArgs
     *            pragmatic bucket to put the result
     * @return argTaskIndex + 1 if we found it or argTaskIndex otherwise
     */

    private static int processTaskName(String[] args, int argTaskIndex, ParsedArgs parsedArgs) {
        if (argTaskIndex < args.length) {
            parsedArgs.taskname = args[argTaskIndex];
            ++argTaskIndex;
        }
        else
            parsedArgs.taskname = "help";

        return argTaskIndex;
    }
    
    /**
     * Get the application's root directory.
     * 
     * @return the application's root directory
     */

    private static File getAppHome(String appRootPath) {

    	// Both null and the empty string, as "-apphome=" gives, fall back to the working
    	// directory.
    	if ((appRootPath == null) || (appRootPath.length() == 0)) {
    		appRootPath = System.getProperty("user.dir");
    	}

        // Backslashes become '/', so Windows-style paths also work; the canonical form that is
        // returned removes links and "..".
        File appRootDir = new File(appRootPath.replace('\\', '/'));
        if (!appRootDir.isDirectory()) {
            printError("INVALID_APP_HOME", appRootPath);
            throw new IllegalArgumentException();
        }

        try {
            return appRootDir.getCanonicalFile();
        }
        catch (IOException x) {
            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "getAppHome", "INVALID_APP_HOME", appRootPath, x);
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Get the cached instance of the java.util.logging.Logger or create one
     * if one does not exist.
     * 
     * @return java.util.logging.Logger
     */

    private static Logger logger() {
        if (_logger == null)
            _logger = Logger.getLogger("main", RESOURCE_BUNDLE);
        return _logger;
    }
    
    
    /**
     * Configure java.util.logging.
     * <ul>
     * <li>if the java.util.logging.config.class system property is set, reset
     * the LogManager with it</li>
     * <li>else if the java.util.logging.config.file system property is set,
     * reset the LogManager with it</li>
     * <li>else look for config/logging.properties in the application root, then
     * under the zero.kernel directory; if found, bind it to the
     * LoggingConfigurator, set java.util.logging.config.class to that class
     * and reset the LogManager</li>
     * </ul>
     * Finally stdout and stderr are redirected to logging.
     */

    private static void initializeLogger(File appRoot, ParsedArgs parsedArgs, Properties resolvedProperties) {

        try {
            // If the path cannot be resolved, zero.root is left unset and logging is still set up.
            System.setProperty("zero.root", appRoot.getCanonicalPath());
        }
        catch (IOException x) {
        }

        // Check if the java.util.logging.config.class system property is set.
        // Assume that any user configuration will remain intact.
        String config;

        // A logging config class or file the user already named is kept; readConfiguration only
        // reloads it.
        if ((config = System.getProperty("java.util.logging.config.class")) != null) {
            resetLogManager();
            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger",
                        "Using logging configuration class " + config);
        }
        // Check if the java.util.logging.config.file system property is set.
        // Assume that any user configuration will remain intact.
        else if ((config = System.getProperty("java.util.logging.config.file")) != null) {
            resetLogManager();
            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger",
                        "Using logging configuration file " + config);
        }
        else {
        	File logProps = new File(appRoot, "config" + File.separator + "logging.properties");
        	if(!logProps.exists()) {
        		// The kernel copy is used only when the application has no logging.properties; if
        		// zero.kernel is not set, the parent is null and the path is relative to the
        		// working directory.
        		logProps = new File(resolvedProperties.getProperty("zero.kernel"), "config" + File.separator + "logging.properties");
        	}
            if (logProps.exists()) {
                // Bind the configurator to the configuration. This is required because
                // the LoggingConfigurator will be instantiated by name by the
                // LogManager.
                LoggingConfigurator._parsedArgs = parsedArgs;
                LoggingConfigurator._logProps = logProps;
                System.setProperty("java.util.logging.config.class", LoggingConfigurator.class.getCanonicalName());
            }

            resetLogManager();

            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger", "Configured logging from "
                        + logProps);
        }

        // redirect stdout and stderr printstreams
        redirectStdOutErr();
    }

    //Get the resolved.properties from the resolved_home.
    private static File getResolvedPropertiesFile(File appRoot) {
    	File resolvedPropertiesFile = new File(appRoot, ".zero/private/resolved.properties");
        return resolvedPropertiesFile;
    }
    
    private static Properties loadProperties(File propFile) {
    	Properties resolvedProperties = new Properties();
	    FileInputStream is = null;
	    try {
	        is = new FileInputStream(propFile);
	        resolvedProperties.load(is);
	    }
	    catch (IOException x) {
	        LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "initializeLogger", "ERROR_LOADING_PROPERTIES", propFile
	                .getAbsolutePath(), x);
	        throw new RuntimeException();
	    }
	    finally {
	        try {
	            if (is != null) {
	                is.close();
	            }
	        }
	        catch (IOException x) {
	            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, "initializeLogger", "ERROR_LOADING_PROPERTIES", propFile
	                    .getAbsolutePath(), x);
	            throw new RuntimeException();
	        }
	    }
    	return resolvedProperties;
    }

    private static void resetLogManager() {
        try {
            LogManager.getLogManager().readConfiguration();
        }
        catch (IOException x) {
            // unfortunately, log messages will not show up anywhere
            throw new RuntimeException(x);
        }
    }

    /** Redirect stdout and stderr printstreams to java.util.logging loggers. */

    private static void redirectStdOutErr() {
        PrintStream out = System.out;
        PrintStream err = System.err;

        // Calling this again never wraps the streams twice, which would log every line twice.
        if (out instanceof DuplicatedPrintStream || err instanceof DuplicatedPrintStream) {
            // ignore if already redirected
            return;
        }

        // duplicate output to the original stream and to java.util.logging
        PrintStream newStdOut = new DuplicatedPrintStream(out, LoggingOutputStream
                .createPrintStream(StdOutErrLevels.STDOUT));
        PrintStream newStdErr = new DuplicatedPrintStream(err, LoggingOutputStream
                .createPrintStream(StdOutErrLevels.STDERR));

        System.setOut(newStdOut);
        System.setErr(newStdErr);
    }

    /**
     * Load configuration file.
     * 
     * @param configFile the configuration file to load
     */

    private static void loadConfigFile(File configFile) {
        String absPath = configFile.getAbsolutePath();
        if (!configFile.exists()) {
            LogHelper.log(logger(), Level.FINE, CLASS_NAME, "loadConfigFile", "The configuration file does not exist {0}",
                    new Object[] {absPath});
            return;
        }
        LogHelper.log(logger(), Level.FINER, CLASS_NAME, "loadConfigFile", "configFile -> {0}", absPath);

        try {
            // This call can still throw FileNotFoundException even after the exists check above,
            // for example if the file is removed in between; it is wrapped and rethrown.
            ConfigLoader.loadFile(configFile.getAbsolutePath());
        }
        catch (FileNotFoundException e) {
            LogHelper.log(logger(), Level.FINE, CLASS_NAME, "loadConfigFile", "The configuration file does not exist {0}",
                    new Object[] {absPath}, e);
            throw new RuntimeException(e);
        }
    }

    private static void addUrlsToSystemClassLoader(Properties props) {
    	ClassLoader cl = ClassLoader.getSystemClassLoader();
    	String addUrl = "addURL";
    	// On class loaders that are not URLClassLoader, as from Java 9 on, nothing is added and no
    	// error is reported.
    	if (cl instanceof URLClassLoader) {
    		try {
    			Class<?> clazz = URLClassLoader.class;
    			Class<?>[] parameterTypes = new Class<?>[] {URL.class};
    			Method addUrlMethod = clazz.getDeclaredMethod(addUrl, parameterTypes);
    			// addURL is protected, so it is reached by reflection; newer runtimes can refuse
    			// this.
    			addUrlMethod.setAccessible(true);
    			
    			String classpath = props.getProperty("classpath.cli");
    			String classpath_bootstrap = props.getProperty("classpath.cli.bootstrap");
    			if(classpath != null) {
    				List<String> bootstrapUrls = new ArrayList<>();
    				if(classpath_bootstrap != null) {
    					bootstrapUrls = split(classpath_bootstrap, File.pathSeparator);
    				}

    				List<String> parts = split(classpath, File.pathSeparator);
    				List<File> files = new ArrayList<>();
    				for(String part : parts) {
    					//Do not add entries already on the bootstrap classpath.
    					if(!bootstrapUrls.contains(part)) {
    						files.add(new File(part));
    					}
    				}

    				for(File f : files) {
    					try {
    						Object[] arguments = new Object[] {f.toURL()};
    						addUrlMethod.invoke(cl,  arguments);
    					}
    					catch (MalformedURLException e) {
    						printError("INVOCATION_ERROR", addUrl);
    						throw new RuntimeException(e);
    					}
    					catch (IllegalAccessException e) {
    						printError("INVOCATION_ERROR", addUrl);
    						throw new RuntimeException(e);
    					}
    					catch (InvocationTargetException e) {
    						printError("INVOCATION_ERROR", addUrl);
    						throw new RuntimeException(e);
    					}
    				}
    			}
    		} catch (NoSuchMethodException e) {
    			printError("METHOD_NOT_FOUND", addUrl);
    			throw new RuntimeException(e);
    		}
    	}
    }
    
    private static boolean hasClasspathCliBootstrap(Properties props) {
    	boolean result = false;

		String classpath = props.getProperty("classpath.cli.bootstrap");
		
		if(classpath != null) {
			result = true;
		}
    	return result;
    }
    
    /**
     * With a trailing separator there is no empty last entry: "a:b:" gives [a, b], while "a::b"
     * gives [a, "", b] and "" gives [""].
     */
    private static List<String> split(String str, String split) {
    	List<String> result = new ArrayList<>();
    	String rest = str;
    	while(rest != null) {
        	int index = rest.indexOf(split);
    		if(index == -1) {
    			result.add(rest);
    			rest = null;
    		} else {
    			result.add(rest.substring(0, index));
    			if(rest.length() > index + split.length()) {
    				rest = rest.substring(index + split.length());
    			} else {
    				rest = null;
    			}
    		}
    	}
    	return result;
    }
}
