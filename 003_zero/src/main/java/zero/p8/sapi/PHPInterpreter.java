/*
 * Runs a PHP script as the handler for one request event and, when the script defines a class
 * named after its file, also calls that class's method for the event. invoke resolves the script
 * path and derives the class and method names. initRuntime then takes a runtime, either pooled for
 * this thread or newly configured, and makes it active for the request ID. The request's output,
 * input and uploaded files are wired in before the script runs. terminateRuntime always follows:
 * it returns or disposes the runtime and restores any runtime that was active earlier for the same
 * request. Static state holds the script include path and the dependency script directories, built
 * once at class load.
 */
package zero.p8.sapi;

import com.ibm.phpj.reflection.ClassInformation;
import com.ibm.phpj.reflection.XAPIArgument;
import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIMethod;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.sapi.FileLoadingStrategy;
import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.sapi.SAPICallbacks;
import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.sapi.UploadedFile;
import com.ibm.phpj.session.SessionHandler;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.ConfigurationSettings;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.OutputService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.types.XAPIObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.logging.LogHelper;
import zero.io.PHPInputStreamType;

/**
 * The <code>Interpreter</code> implementation for the PHP interpreter.
 * 
 * Implementation consists of initializing the interpreter, setting its output
 * and running the specified PHP script or class.
 */
public class PHPInterpreter implements Interpreter, SAPICallbacks {
	private static final String CLASS_NAME = PHPInterpreter.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");

	private static final String P8_VERSION = "20080110143406";
	private static final String INI_FILE_NAME = "php.ini";
	private static final String INI_FILE_DEFAULT = "zero/p8/sapi/php.ini";
	private static final String SAPI_NAME = "Zero";
	private static final String SAPI_PRETTY_NAME = "Project Zero SAPI";
	/**
	 * Appended to the application root and to each dependency root to form a script directory.
	 */
	private static final String RELATIVE_SCRIPT_DIR = File.separator
			+ "app" + File.separator + "scripts";
	/**
	 * A handler path containing this segment counts as a REST resource: it gets a class name and
	 * can receive a 404 or 405 response.
	 */
	private static final String REST_PREFIX = File.separator + "app"
			+ File.separator + "resources";
	/**
	 * Together with REST_PREFIX, this decides whether getPhpClassName derives a class name; the
	 * separators on both sides mean it matches only a whole "public" directory segment.
	 */
	private static final String PUBLIC_PREFIX = File.separator + "public"
			+ File.separator;

	/**
	 * Global context key that receives the derived class name; invoke writes it only when a name
	 * was derived.
	 */
	private static final String REST_HANDLER_CLASSNAME = "/request/php/handlerClass";

	private enum MethodEvents {
		GET, POST, PUT, DELETE
	};

	/**
	 * Filled by the static block below with "GET", "POST", "PUT" and "DELETE".
	 */
	private static List<String> methodEvents = new ArrayList<String>();

	private enum CrudEvents {
		list, retrieve, putCollection, update, create, postMember, deleteCollection, delete
	};

	/**
	 * Filled by the static block below with the enum constant names in declaration order, "list"
	 * first.
	 */
	private static List<String> crudEvents = new ArrayList<String>();

	static {
		for (CrudEvents e : CrudEvents.values()) {
			crudEvents.add(e.name());
		}
		for (MethodEvents e : MethodEvents.values()) {
			methodEvents.add(e.name());
		}
	}
	/**
	 * Starts as the application's app/scripts directory followed by a path separator, e.g. root
	 * "/srv/app" gives "/srv/app/app/scripts:" on Unix. The static block further down appends each
	 * existing dependency script directory, so that block must stay after this declaration,
	 * because static initializers run in text order.
	 */
	private static String scriptIncludePath = GlobalContext
			.zget("/config/root")
			+ RELATIVE_SCRIPT_DIR + File.pathSeparator;
	/**
	 * Holds only the dependency script directories that exist, in dependency list order.
	 * scriptLocate searches these, not the application's own script directory.
	 */
	private static List<File> scriptDirectories = new ArrayList<File>();
	private String handlerName;
	private OutputService outputService = null;
	private RuntimeManager runtimeManager = null;
	/**
	 * Runtime that was already active for the same request ID when this invocation began, as with
	 * a nested script call; terminateRuntime restores it.
	 */
	private RuntimeManager originalRuntimeManager = null;
	/**
	 * Key into PHPRuntimeFactory's active-runtime map, built from the remote address and the two
	 * ports.
	 */
	private String requestId;
	/**
	 * When true, every invocation builds a fresh runtime and terminateRuntime disposes it instead
	 * of pooling it; nothing shown sets this field.
	 */
	private boolean initAlways = false;

	private static final XAPIObjectCallbackType[] EMPTY_CALLBACK_TYPES = new XAPIObjectCallbackType[] {};

	// search for dependencies that have script dirs
	static {
		// Each dependency name maps to its root directory under "/config/dependencies/<name>";
		// dependencies without an app/scripts directory are skipped.
		List<String> listOfDependencies = (List<String>) GlobalContext.zget(
				"/config/dependencies", null);
		if (listOfDependencies != null) {
			for (int i = 0; i < listOfDependencies.size(); i++) {
				String dependency = listOfDependencies.get(i);
				String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/"
						+ dependency);
				String scriptDir = dependencyRoot + RELATIVE_SCRIPT_DIR;
				File scriptDirF = new File(scriptDir);
				if (scriptDirF.exists()) {
					scriptIncludePath += scriptDir + File.pathSeparatorChar;
					scriptDirectories.add(scriptDirF);
				}
			}
		}
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java.Library.Path=" + System.getProperty("java.library.path"));
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java OS name=" + System.getProperty("os.name"));
		LOGGER.logp(Level.FINE, CLASS_NAME, "static initializer",
				"Java OS arch=" + System.getProperty("os.arch"));
	}

	/**
	 * Get's the fully qualified PHP class name to use
	 * 
	 * @param handler
	 *            full path name to the PHP script
	 * @return the fully qualified class name of the class to use, null if no
	 *         class was found
	 */
	private String getPhpClassName(String handler, int pathSegments) {
		// Returns null when the path lies under neither a REST nor a public directory, or when it
		// has too few segments. Otherwise the extension is cut at the last dot and pathSegments
		// trailing segments are prepended one at a time. Example with '/' as the separator and
		// pathSegments 1: "/root/app/resources/people.php" becomes "/root/app/resources/people",
		// and the last separator splits off "people" as the class name.
		String phpClassName = null;
		LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
				"Using {0} as the REST prefix and {1} as the public prefix",
				new Object[] { REST_PREFIX, PUBLIC_PREFIX });
		if (handler.indexOf(REST_PREFIX) >= 0
				|| handler.indexOf(PUBLIC_PREFIX) >= 0) {
			// /foo/bar/resources//ucd/Classes/AB/type.php
			int extAt = handler.lastIndexOf('.');
			if (extAt > 0) {
				handler = handler.substring(0, extAt);
			}
			phpClassName = "";
			for (int ix = 0; ix < pathSegments; ix++) {
				int separatorAt = handler.lastIndexOf(File.separatorChar);
				// A separator at index 0 or at the very end leaves no usable segment, so the
				// result becomes null rather than a partial name; "/people" fails this way.
				if (separatorAt > 0 && separatorAt < (handler.length() - 1)) {
					// Append the path segment to the class name as a suffix to the class name
					phpClassName = 	handler. substring(separatorAt + 1) + phpClassName;
					handler = handler.substring(0, separatorAt);
				} else {
					LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
							"Failed to find path segment {0} from the end for {1}",
							new Object[] { Integer.toString(ix), handler });
					phpClassName = null;
					break;
				}
			}
		} else {
			LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
					"The handler {0} does not appear to be a REST uri",
					new Object[] { this.handlerName });
		}
		LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName",
				"Computing {0} as the handler classname for {1} ", new Object[] {
						phpClassName, this.handlerName });
		return phpClassName;
	}

	/**
	 * Translate the event name to a method name in the class
	 * 
	 * @param eventName
	 *            the name of the event
	 * @return the method name to use to invoke the class
	 */
	private String getMethodName(String eventName) {
		// Capitalizes only the first character and prefixes "on": "list" gives "onList",
		// "postMember" gives "onPostMember" and "GET" gives "onGET". Expects a non-empty event
		// name.
		StringBuilder sb = new StringBuilder(eventName);
		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
		return "on" + sb.toString();
	}

	/**
	 * Initialize the PHP Runtime
	 * 
	 * @throws IOException
	 * @throws SAPIException
	 */
	private void initRuntime() throws IOException, SAPIException {
		// Records what was already active for this request, so a script invoked while another one
		// runs for the same request ID finds that runtime here.
		requestId = PHPRuntimeFactory.getRequestId();
		originalRuntimeManager = PHPRuntimeFactory.getActiveRuntime(requestId);
		LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime",
				"Retrieved current runtime manager if any:"
						+ originalRuntimeManager);
		if (originalRuntimeManager != null) {
			LOGGER.logp(
					Level.FINE,
					CLASS_NAME,
					"initRuntime",
					"Runtime being reused for multiple PHP script invocations in the same request context");
		}
		// A pooled runtime from this thread skips all configuration below. Only a newly created
		// runtime reads php.ini, sets the include path and registers the global-context classes.
		if (initAlways || (runtimeManager = PHPRuntimeFactory.getFreeRuntime()) == null) {
			String configurationFileName = getConfigRoot() + File.separator
					+ INI_FILE_NAME;
			File configurationFile = new File(configurationFileName);
			ConfigurationService configurationService = null;
			// Without config/php.ini under the application root, the runtime is created with
			// library defaults; the bundled default file is looked up only for the log message.
			if (!configurationFile.exists()) {
				LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke",
						"CONFIGURATION_FILE_LOAD_ERROR",
						configurationFile.getAbsolutePath());
				URL configUrl = getClass().getClassLoader().getResource(
						INI_FILE_DEFAULT);
				LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
						"Default configFile used: " + configUrl.getFile());
				configurationService = RuntimeFactory
				.createConfigurationService();
			} else {
				configurationService = RuntimeFactory
				.createConfigurationService(configurationFileName);
			}
			ConfigurationSettings settings = configurationService.getConfigurationSettings();
			settings.setSAPIName(SAPI_NAME);
			settings.setSAPIPrettyName(SAPI_PRETTY_NAME);
			runtimeManager = RuntimeFactory.createRuntime(
					configurationService, true);

			// in order to integrate the php files included in the
			// PHP scripts

			String includePath = runtimeManager.getFileLoadingStrategy()
					.getIncludePaths();
			// The application and dependency script directories go after any include path from the
			// ini file, so the ini entries are searched first.
			if (includePath != null && includePath.length() > 0) {
				includePath = includePath + File.pathSeparator
						+ scriptIncludePath;
			} else {
				includePath = scriptIncludePath;
			}
			runtimeManager.getFileLoadingStrategy()
			.setIncludePaths(includePath);
			LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime",
					"ZERO_INCLUDE_PATH", new Object[] { includePath });

			ClassInformation[] gcUriClasses = GlobalContextUtils
			.buildClassInfo(runtimeManager);
			ObjectClassService objectClassService = runtimeManager
			.getRuntimeServices().getObjectClassService();
			// Registration stops at the first class the runtime already defines, so any classes
			// after it in the array are not registered in that case.
			for (ClassInformation classInfo : gcUriClasses) {
				if (objectClassService.isClassDefined(classInfo.getName()))
					break;
				objectClassService.registerClass(classInfo, null, null,
						EMPTY_CALLBACK_TYPES);
			}
		}
		// Makes this runtime the current one before its services are used for session setup and
		// script execution.
		runtimeManager.switchTo();

		RuntimeServices runtimeServices = runtimeManager.getRuntimeServices();
		SessionService sessionService = runtimeServices.getSessionService();
		SessionHandler handler = sessionService
				.getHandler(GlobalContextUserZoneSessionHandler.getName());

		// Session handlers are looked up by name and registered at most once per runtime, so a
		// reused runtime keeps the ones from its first use.
		if (handler == null) {
			handler = new GlobalContextUserZoneSessionHandler();
			handler.initSessionHandler(runtimeServices);
			sessionService.registerHandler(handler);
		}

		handler = sessionService.getHandler(GlobalContextSessionHandler
		.getName());

		if (handler == null) {
			handler = new GlobalContextSessionHandler();
			handler.initSessionHandler(runtimeServices);
			sessionService.registerHandler(handler);
		}
		// Marks this runtime as active for the request; a newly created entry starts with its
		// status flag unset.
		PHPRuntimeFactory.setActiveRuntime(requestId, runtimeManager);
	}

	private void destroyRuntime() {
		LOGGER.logp(Level.FINE, CLASS_NAME, "destroyRuntime",
				"Destroying runtime:" + runtimeManager);
		// Callbacks are detached before disposal. The null check lets both invoke's error paths
		// and terminateRuntime call this without disposing twice.
		if (runtimeManager != null) {
			runtimeManager.setSAPICallbacks(null);
			runtimeManager.dispose();
			runtimeManager = null;
		}
	}

	private void terminateRuntime() throws SAPIException {
		LOGGER.logp(Level.FINE, CLASS_NAME, "terminateRuntime",
				"Terminating runtime:" + runtimeManager);
		// A reusable runtime goes back onto the current thread's idle stack. runtimeManager is
		// nulled on both branches, so the same instance is never released twice.
		if (initAlways) {
			destroyRuntime();
		} else if (runtimeManager != null) {
			runtimeManager.setSAPICallbacks(null);
			PHPRuntimeFactory.releaseRuntime(runtimeManager);
			runtimeManager = null;
		}
		// Restores the outer runtime as active and current. When there was none, the request's
		// entry is removed, and its status flag goes with it.
		PHPRuntimeFactory.setActiveRuntime(requestId, originalRuntimeManager);
		if (originalRuntimeManager != null) {
			originalRuntimeManager.switchTo();
			originalRuntimeManager = null;
		} else {
			PHPRuntimeFactory.removeActiveRuntime(requestId);
		}
	}

	/**
	 * Service the invocation
	 */
	public void invoke(HandlerInfo info) {
		this.handlerName = info.handler;
		// The event name becomes the method name, e.g. "list" is looked up as onList.
		String eventName = (String) GlobalContext.zget("/event/_name");
		LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
				"Got invoked with event:" + eventName);

		/*
		 * Check if the script exists, if it doesn't look for script in the script directories
		 */
		File handlerFile = new File(this.handlerName);
		// A missing path is retried as a name relative to each dependency script directory. If
		// none has it, no runtime is created and no status is set.
		if (!handlerFile.exists()) {
			String newHandlerName = scriptLocate(this.handlerName);
			if (newHandlerName == null) {
				LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke",
						"SCRIPT_NOT_FOUND", new Object[] { this.handlerName });
				return; // Good bye cruel world, no script no runtime worries
			}
			this.handlerName = newHandlerName;
		}
		/*
		 * Determine the PHP Class name to use
		 */
		String phpClassName = null, methodName = null;
		// With one segment, the class name is the script's file name without its extension.
		phpClassName  = getPhpClassName(this.handlerName, 1);
		methodName = getMethodName(eventName);
		try {
			try {
				initRuntime();
				// All callbacks should be registered here
				runtimeManager.setSAPICallbacks(this);
				LOGGER.log(Level.FINE, "Done with initialization:"
						+ runtimeManager);

				// Only REST or public scripts publish a class name; for other scripts the key is
				// left as it was.
				if (phpClassName != null) {
					GlobalContext.zput(REST_HANDLER_CLASSNAME, phpClassName);
				}

				try {
					// PHP output goes straight to the connection stream taken from the global
					// context.
					OutputStream connectionOut = (OutputStream) GlobalContext
							.zget("/request/outputStream");
					PrintStream phpOut = new PrintStream(connectionOut);
					outputService = runtimeManager.getRuntimeServices()
							.getOutputService();
					outputService.setOutputStream(phpOut);

					// Register the PHPInputStreamType for optimal input support
					ResourceService resourceService = runtimeManager
							.getRuntimeServices().getResourceService();
					// The request body reaches the script through this stream type, fed from
					// "/request/input".
					PHPInputStreamType phpFileStreamType = new PHPInputStreamType(
							runtimeManager.getRuntimeServices());
					resourceService.registerFileStreamType(phpFileStreamType);
					phpFileStreamType
							.setInputStream((InputStream) GlobalContext
									.zget("/request/input"));

					// Register any uploaded files with the SAPI
					Map<String, Map<String, String>[]> uploadedFiles = (Map<String, Map<String, String>[]>) GlobalContext
							.zget("/request/files");
					// One form field name can carry several files. Each map supplies the content
					// type, original file name and temporary path, and becomes one UploadedFile.
					// "/request/files" must be non-null here.
					Set<String> keySet = uploadedFiles.keySet();
					Iterator<String> iter = keySet.iterator();
					while (iter.hasNext()) {
						String nameAttr = iter.next();
						Map<String, String>[] mapArray = uploadedFiles
								.get(nameAttr);
						for (Map<String, String> map : mapArray) {
							UploadedFile upfile = new UploadedFile();
							upfile.setContentType(map.get("Content-Type"));
							upfile.setFormElementName(nameAttr);
							upfile.setOriginalName(map.get("filename"));
							upfile.setTempPathname(map.get("path"));
							runtimeManager.setUploadedFile(upfile);
						}
					}
					// Start the REST Request
					runtimeManager.startRequest();
					// The superglobals are built from the request info after startRequest. For a
					// nested call they are then copied between this runtime and the outer one.
					new SuperGlobals(runtimeManager, info);
					if (originalRuntimeManager != null) {
						SuperGlobals.copy(runtimeManager, originalRuntimeManager);
					}

					FileLoadingStrategy fileLoadingStrategy = runtimeManager
					.getFileLoadingStrategy();
					// The script's own directory becomes the working directory, so relative file
					// paths resolve from there.
					if (fileLoadingStrategy != null) {
						File handlerScript = new File(handlerName);
						if (handlerScript != null) {
							fileLoadingStrategy.setCurrentWorkingDirectory(handlerScript
									.getParentFile().getAbsolutePath());
						}
					}

					// Execute the PHP script
					String debugProperties = System.getProperty("p8.debug");
					// When the p8.debug system property is set, the script runs through the
					// debugger with that property's value.
					if (debugProperties != null) {
						runtimeManager.debugExecuteScript(this.handlerName,
								debugProperties);
					} else {
						runtimeManager.executeScript(this.handlerName);
					}
					// The script has already run at this point, so any class it defines can be
					// looked up; a method call, if one happens, comes after the script's top-level
					// output.
					if (phpClassName != null) {
						ObjectClassService objectService = runtimeManager
						.getRuntimeServices()
						.getObjectClassService();
						XAPIClass phpClass = null;
						XAPIMethod phpMethod = null;
						XAPIMethod phpConstructorMethod = null;
						if (objectService.isClassDefined(phpClassName)) {
							phpClass = objectService.getXAPIClass(phpClassName);
						}
						if (phpClass != null) {	
							for (XAPIMethod m : phpClass.getMethods()) {
								if (m.getName().equals(methodName)) {
									phpMethod = m;
									break;
								}
							}
							// Only a constructor with no arguments is recorded; if there is none,
							// the object is created without calling any constructor.
							for (XAPIMethod m : phpClass.getConstructors()) {
								XAPIArgument[] args = m.getArguments();
								if (args.length == 0) {
									phpConstructorMethod = m;
									break;
								}
								LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Constructor args" + m.getArguments());
							}
						}
						// A REST resource answers 404 when its class is missing and the script wrote
						// nothing, and 405 when the class lacks the event's method, unless the script
						// set a status.
						boolean restResource = this.handlerName.indexOf(REST_PREFIX) >= 0;
						// Example: a "delete" event on a resource whose class lacks onDelete gives
						// 405, with the method and class names in the message. Output the script
						// already wrote blocks the 404 but not the 405.
						if (null == phpClass && restResource && outputService.size() == 0
								&& !PHPRuntimeFactory.isResponseStatusSet(requestId)) {
							dispatchError(phpOut, 404, "METHOD_DISPATCH_CLASS_NOT_FOUND", phpClassName);
						} else if (phpClass != null && null == phpMethod && restResource
								&& !PHPRuntimeFactory.isResponseStatusSet(requestId)) {
							dispatchError(phpOut, 405, "METHOD_DISPATCH_METHOD_NOT_FOUND", methodName, phpClassName);
						}
						if (null == phpClass) { // Allow this
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke","Could not find class with name " + phpClassName
									+ " in script " + this.handlerName 
									+ "; Assuming script (outside class definition) based invocation");
						} else if (null == phpMethod) {
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
									"Could not find method with name "
									+ methodName + " in class:" + phpClassName
									+ " in script " + this.handlerName
									+ "; Assuming script (outside class definition) based invocation");
						} else {
							LOGGER.logp(Level.FINE, CLASS_NAME, "invoke",
									"Invoking method {0} on object of  resource class {1}",
									new Object[] { methodName, phpClassName });
							// A new object is made for each invocation. The zero-argument
							// constructor runs before the event method, and both use the same
							// runtime context.
							XAPIObject phpObject = objectService.createObject(phpClass);
							RuntimeContext runtimeCtxt = objectService.createRuntimeContext(null,null);
							if (phpConstructorMethod != null ) {
								objectService.invokeMethod(phpConstructorMethod, phpObject,runtimeCtxt);
							}
							objectService.invokeMethod(phpMethod, phpObject,runtimeCtxt);
						}
					}

					// End the REST request
					runtimeManager.endRequest();
					// Flushing after endRequest pushes any remaining buffered PHP output to the
					// connection stream.
					outputService.flush();
					if (LOGGER.isLoggable(Level.FINE))
						LOGGER.fine("Script execution finished [" + handlerName + "]");
				} catch (SAPIException ex) {
					// Partial output is flushed even when the script fails.
					outputService.flush();
					LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "invoke",
							"HANDLER_EXECUTION_ERROR",
							new Object[] { handlerName });

					// With display_errors off, the failure becomes a 500. With it on, the response
					// is set to 200 unless the script already set a status.
					if (!runtimeManager.getRuntimeServices().getErrorService()
							.isDisplayErrors()) {
						GlobalContext.zput("/request/status", 500);
					} else if (!PHPRuntimeFactory
							.isResponseStatusSet(requestId)) {
						GlobalContext.zput("/request/status", 200);
					}
					// error so give it a new fresh runtime incase something is
					// wrong with the last
					// one
					runtimeManager.endRequest();
					// The failed runtime is disposed rather than pooled; terminateRuntime then
					// finds runtimeManager null and only restores the outer runtime.
					destroyRuntime();
				}
			} catch (Exception ex) {
				LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke",
						"RUNTIME_INIT_ERROR", this.handlerName, ex);
				// Any other exception, including a failure inside initRuntime, gives status 500
				// and disposes the runtime.
				GlobalContext.zput("/request/status", 500);
				destroyRuntime();
			}
		} finally {
			try {
				// Runs on every path past the script-not-found check, including after
				// destroyRuntime.
				terminateRuntime();
			} catch (SAPIException ex) {
				LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke",
						"RUNTIME_TERMINATE_ERROR", handlerName, ex);
			}
		}
	}

	private void dispatchError(PrintStream phpOut, int status, String key, Object... args) {
		// The key selects a message pattern from the logger's resource bundle, and args fill its
		// {0} and {1} placeholders. The same text is logged, and it is printed into the response
		// body after the status is set.
		String message = MessageFormat.format(LOGGER.getResourceBundle().getString(key), args);
		LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", message);
		GlobalContext.zput("/request/status", status);
		phpOut.print(message);
	}

	/**
	 * Log an error message
	 * 
	 * @param errorMsg
	 *            The error message.
	 */
	public void logError(byte[] errorMsg) {
		// Flushes pending PHP output when a runtime and its output service exist, then logs the
		// message at WARNING, decoded with the platform default charset.
		if (runtimeManager == null) {
			LOGGER.log(Level.FINE, "runtimeManager is null");
		} else if (runtimeManager.getRuntimeServices() == null) {
			LOGGER.log(Level.FINE, "runtimeServices is null");
		} else if (runtimeManager.getRuntimeServices().getOutputService() == null) {
			LOGGER.log(Level.FINE, "outputservice is null");
		} else {
			runtimeManager.getRuntimeServices().getOutputService().flush();
		}
		LOGGER.logp(Level.WARNING, CLASS_NAME, "logError", new String(errorMsg));
	}

	private String getConfigRoot() {
		// E.g. root "/srv/app" gives "/srv/app/config", where initRuntime looks for php.ini.
		String appRoot = (String) GlobalContext.zget("/config/root");
		String configRoot = appRoot + File.separator + "config";
		return configRoot;
	}

	private String scriptLocate(String handlerName) {
		String absPathToScript = null;
		// The first directory containing the name wins; the result is null when none has it or
		// when the list is empty.
		for (File scriptDir : scriptDirectories) {
			String path = scriptDir.getAbsolutePath() + File.separator
					+ handlerName;
			File scriptFile = new File(path);
			if (scriptFile.exists()) {
				absPathToScript = path;
				break;
			}
		}
		return absPathToScript;
	}

	/**
	 * Retrieve the environment variable specified
	 * 
	 * @param property
	 *            The property name.
	 * @return The value.
	 */
	public String getEnv(String property) {
		// Values come from the environment of the JVM process.
		return System.getenv(property);
	}

	/**
	 * Read the current version of P8 code.
	 * 
	 * @return The current P8 version.
	 */
	public String getP8VersionInfo() {
		return P8_VERSION;
	}

	/**
	 * Return the class name of this interpreter
	 * 
	 * @return the name of the class
	 */
	public String toString() {
		return getClass().getName();
	}

	/**
	 * Compare the specified object with this Interpreter to determine if their
	 * request ids are equal.
	 * 
	 * @param o
	 *            The other object.
	 * @return true if the object requestIds match.
	 */
	public boolean equals(Object o) {
		return o instanceof PHPInterpreter
				&& requestId == ((PHPInterpreter) o).requestId;
	}

	/** {@inheritDoc} */
	public int readPostData(byte[] data, int offset, int length) {
		// Reports zero bytes on every call; invoke supplies the request body through the
		// PHPInputStreamType instead.
		return 0;
	}
}
