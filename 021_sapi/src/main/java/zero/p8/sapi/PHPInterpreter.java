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
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.logging.LogHelper;
import zero.io.PHPInputStreamType;

/**
 * 
 * Project Zero interpreter implementation for PHP, built on the p8 runtime.
 * It registers global context based session handlers with the runtime.
 * 
 * In order to support REST style web services, after running the script this class looks up
 * a PHP class named after the invoked REST resource and, if present, invokes the method
 * corresponding to the event (for example <tt>onGET</tt> or <tt>onList</tt>).
 * 
 */
public class PHPInterpreter implements Interpreter, SAPICallbacks{

    /**
     * Contains the fully qualified name of this class.
     */
    private static final String CLASS_NAME = PHPInterpreter.class.getCanonicalName();

    /**
     * A logger for this class.
     * <p>Uses the <code>zero.p8.sapi.messages</code> resource bundle.</p>
     * 
     * @see PHPInterpreter#CLASS_NAME
     */
    private static final Logger LOGGER = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");

    /**
     * Contains the build version string for this version of the p8 SDK. 
     */
    private static final String P8_VERSION = "20080110143406";

    /**
     * The php ini configuration file name.
     * This file is located in the "config" folder of the application.
     */
    private static final String INI_FILE_NAME = "php.ini";

    /** Default php.ini. This is located as a class loader resource */
    private static final String INI_FILE_DEFAULT = "zero/p8/sapi/php.ini";

    /** SAPI Name constant. */
    private static final String SAPI_NAME = "Zero";

    /** SAPI pretty name constant. */
    private static final String SAPI_PRETTY_NAME = "Project Zero SAPI";

    /**
     * The location relative to the application root directory where PHP zero.inc and script files may be found
     */
    private static final String RELATIVE_SCRIPT_DIR = File.separator + "app" + File.separator + "scripts";

    /**
     * The location relative to the application root directory where REST resources may be found
     */
    private static final String REST_PREFIX = File.separator + "app" + File.separator + "resources";

    /**
     * The name of the global context key which is used to specify the class name for the REST resource class when a REST resource is being invoked.
     */
    private static final String REST_HANDLER_CLASSNAME = "/request/php/handlerClass";

    private static String scriptIncludePath;
    
    /**
     * The enum constant names are the event names, matched case-sensitively against
     * "/event/_name".
     */
    private enum MethodEvents {GET, POST, PUT, DELETE};
    private static List<String> methodEvents = new ArrayList<String>();     
    
    /**
     * These lowerCamel names pass through getMethodName, so "list" dispatches to "onList".
     */
    private enum CrudEvents {
    							list, 
    							retrieve, 
    							putCollection, 
    							update, 
    							create, 
    							postMember,    
    							deleteCollection, 
    							delete 
    						};    
    private static List<String> crudEvents = new ArrayList<String>();   
    
    private static List<File> scriptDirectories = new ArrayList<File>();
        
    static {
    	for (CrudEvents e : CrudEvents.values()) {
    		crudEvents.add(e.name());
    	}
    	for (MethodEvents e : MethodEvents.values()) {
    		methodEvents.add(e.name());
    	}
    	
    	// The static block runs once per class load, so later changes to the root or dependency
    	// configuration are not seen. Every entry, the application's own scripts directory first,
    	// ends with a path separator.
    	scriptIncludePath  = GlobalContext.zget("/config/root")  + RELATIVE_SCRIPT_DIR + File.pathSeparator;   
    	
    	// A null default means there are no dependencies, and the loop is skipped.
    	List<String> listOfDependencies = (List<String>)GlobalContext.zget("/config/dependencies", null);
    	if (listOfDependencies != null) {
    		for (int i = 0; i < listOfDependencies.size(); i++) 
    		{
    			String dependency = listOfDependencies.get(i);
    			String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/" + dependency);
    			String scriptDir = dependencyRoot + RELATIVE_SCRIPT_DIR;
    			File scriptDirF = new File(scriptDir);
    			// Only dependency script directories that exist are added, in dependency order.
    			// The application's own scripts directory goes on the include path but not into
    			// scriptDirectories.
    			if (scriptDirF.exists()) {
    				scriptIncludePath = scriptIncludePath + scriptDir + File.pathSeparatorChar;
    				scriptDirectories.add(scriptDirF);
    			}
    		}
    	}
    	
    	LOGGER.logp(Level.FINE, CLASS_NAME,  "static initializer", "Java.Library.Path=" + System.getProperty("java.library.path"));
    	
    	LOGGER.logp(Level.FINE, CLASS_NAME,  "static initializer", "Java OS name=" + System.getProperty("os.name"));  
    	LOGGER.logp(Level.FINE, CLASS_NAME,  "static initializer", "Java OS arch=" + System.getProperty("os.arch"));     	
    }
    
    /**
     * The handler (PHP script file) with which this <code>PHPInterpreter</code> instance is associated.
     * <p>The variable is used and set when script invocation is requested.</p> 
     */
    private String handlerName;
    
    /**
     * P8 Output service instance.
     * <p>The variable is for output operations.</p>
     */
    private OutputService outputService;
    
    /**
     * Current PHP runtime manager instance.
     * <p>The variable is initialized in the <code>initRuntime</code> method.</p>
     * <p>
     * The P8 component uses the active runtime mechanism for injecting and managing 
     * several important information like classes, etc.
     * This code relies on this mechanism and works with only one active runtime (but more can exist).
     * </p>  
     */
    private RuntimeManager runtimeManager = null;
    
    /**
     * Runtime manager instance active upon entry.
     * This value is used as a backup method for restoring
     * the runtime environment (which may be the default non-Zero
     * Zend runtime instance.)
     * The variable is initialized in the <code>initRuntime</code> method.
     */
    private RuntimeManager originalRuntimeManager = null;
    
    /**
     * Request id. This value is used for registering active PHP runtimes.
     */
    private String requestId;
    
    /**
     * If true, no time will be spent banking runtimes for subsequent use.
     * A new runtime will always be initialized.
     */
    private boolean initAlways = false;
    
    private String getConfigRoot() {
    	String appRoot = (String)GlobalContext.zget("/config/root");
		String configRoot = appRoot +  File.separator + "config"; 
		return configRoot; 
    }
    
    /**
     * Given a handler file name, determines the corresponding PHP class name for REST resources.
     * @param handler the PHP script file to inspect
     * @param pathSegments the number of path segments to use in the corresponding PHP class name where a REST resource is being used
     * @return the PHP class name for REST resources.
     */
    private String getPhpClassName(String handler, int pathSegments) {
    	String phpClassName = null;
    	String restPrefix = REST_PREFIX;
    	
    	LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName", "Using {0} as the REST prefix", new Object[]{restPrefix});
    	// The REST prefix has to appear after some leading text, such as the application root. A
    	// match at index 0 or no match at all gives a null class name.
    	if (handler.indexOf(restPrefix) > 0) {
    		int extAt = handler.lastIndexOf('.');
    		// Everything from the last dot onwards is removed, even when that dot lies in a
    		// directory name.
    		if (extAt > 0)
    			handler = handler.substring(0, extAt);
    		
    		// Determine the name of the class
    		phpClassName = "";
    		// Segments are joined with no separator, working back from the end. With "/" as
    		// separator, "/r/app/resources/a/b.php" and two segments gives "b", then "ab"; with
    		// one segment it gives "b".
    		for (int ix=0; ix < pathSegments; ix++) {
    			int separatorAt = handler.lastIndexOf(File.separatorChar);
    			// A separator at position 0 or none at all means the path has too few segments,
    			// and a trailing separator would give an empty segment; either way the result is
    			// null.
    			if (separatorAt <= 0 || separatorAt >= handler.length() - 1) {
    				LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName", "Failed to find path segment {0} from the end for {1}", new Object[]{Integer.toString(ix), handler});
    				phpClassName = null;
    				break;
    			}
    			else {
    				phpClassName = handler.substring(separatorAt + 1) + phpClassName;
    				handler = handler.substring(0, separatorAt);
    			}
    		}
    	}
    	else
        	LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName", "The handler {0} does not appear to be a REST uri", new Object[]{handlerName});
    	
    	LOGGER.logp(Level.FINE, CLASS_NAME, "getPhpClassName", "Computing {0} as the REST_HANDLER_CLASSNAME for {1} ", new Object[]{phpClassName, handlerName});
    	
    	return phpClassName; 
    }
    /**
     * Converts an event name into the corresponding method name by upper-casing its first
     * character and prefixing "on", for example "list" becomes "onList".
     * @param eventName for which to compute the name of the method.
     * @return the method name corresponding to the event.
     */
    private String getMethodName(String eventName){ 
        // The event name must be non-null and non-empty. For example, "putCollection" gives
        // "onPutCollection" and "GET" gives "onGET".
        StringBuilder sb = new StringBuilder(eventName);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
    	return "on" + sb.toString(); 
    }
    
    
    
    /**
     * Initialize the p8 runtime configuration.
     * <p>New configuration information are taken from the Zero configuration.</p>
     * 
     * @throws IOException if the operation fails.
     * @throws SAPIException  if the operation fails.
     */
    private void initRuntime() throws IOException, SAPIException
    {
        
        // Get the current runtime
    	requestId = PHPRuntimeFactory.getRequestId();
        // This is non-null when another script invocation in the same request is still active. It
        // is restored in terminateRuntime.
        originalRuntimeManager = PHPRuntimeFactory.getActiveRuntime(requestId);
        LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime", "Retrieved current runtime manager if any:"+originalRuntimeManager);
        
        if (originalRuntimeManager != null)
        	LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime", "Runtime being reused for multiple PHP script invocations in the same request context");
        
        // The right-hand side runs only when initAlways is false. A runtime taken from the pool
        // skips configuration and class registration, because it already had them when it was
        // created.
        if (initAlways || (runtimeManager = PHPRuntimeFactory.getFreeRuntime()) == null)
        {
	        // Read php.ini configuration file
	        String configurationFileName = getConfigRoot() + File.separator + INI_FILE_NAME;
	        File configurationFile = new File(configurationFileName);
            
	        //If configuration file does not exist, use default configuration
	        ConfigurationService configurationService;
	        // A missing php.ini falls back to the built-in default configuration rather than
	        // failing.
	        if (!configurationFile.exists())
	        {
	            // THE FOLLOWING MESSAGE HAS CANNED TRANSLATION
	            LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", "CONFIGURATION_FILE_LOAD_ERROR", configurationFile.getAbsolutePath());
		           
	            //Locate the default php.ini for logging and fall back to the default configuration
	            URL configUrl = this.getClass().getClassLoader().getResource(INI_FILE_DEFAULT);
	            LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Default configFile used: " + configUrl.getFile());
	            configurationService = RuntimeFactory.createConfigurationService();
	        }
	        else
	        {
	
	            //Set configuration file with file specified above
	            configurationService = RuntimeFactory.createConfigurationService(configurationFileName);
	        }
	
	        //Name the SAPI; the include path is extended below with the application and dependency script directories.
	        ConfigurationSettings cs = configurationService.getConfigurationSettings();
	        cs.setSAPIName(SAPI_NAME);
	        cs.setSAPIPrettyName(SAPI_PRETTY_NAME);
	
	        runtimeManager = RuntimeFactory.createRuntime(configurationService, true); 
	
	        // Include paths from the ini configuration stay first, and the Zero script directories
	        // are appended after them.
	        String includePath = runtimeManager.getFileLoadingStrategy().getIncludePaths();        
	        if (includePath != null && includePath.length() > 0)
	            includePath = includePath + File.pathSeparator + scriptIncludePath; 
	        else
	            includePath =  scriptIncludePath; 
	
	        runtimeManager.getFileLoadingStrategy().setIncludePaths(includePath);
	
	        LOGGER.logp(Level.FINE, CLASS_NAME, "initRuntime", "ZERO_INCLUDE_PATH", new Object[]{includePath});
	
	        // Add the PHP dynamic classes for REST style support
	        ClassInformation[] gcUriClasses = GlobalContextUtils.buildClassInfo(runtimeManager);
	        ObjectClassService objectClassService = runtimeManager.getRuntimeServices().getObjectClassService();
	        // The loop stops at the first class that is already defined. It relies on all the
	        // classes being registered together, so one existing class means the rest are skipped.
	        for (ClassInformation classInfo:gcUriClasses) {
	        	// Only attempt to register the classes once.  
	        	if (objectClassService.isClassDefined(classInfo.getName()))
	        		break;
	        	objectClassService.registerClass(classInfo, null, null, new XAPIObjectCallbackType[0] );
	        }
        }
        
        // The runtime is switched to before session handlers are looked up and registered on it.
        runtimeManager.switchTo();
                        
    	// Register user zone session handler
        RuntimeServices runtimeServices = runtimeManager.getRuntimeServices();
        SessionService sessionService = runtimeServices.getSessionService();        
        SessionHandler handler = sessionService.getHandler(GlobalContextUserZoneSessionHandler.getName());
    	// The null check keeps a pooled runtime from registering the same handler a second time.
    	if (handler == null) {
            handler = new GlobalContextUserZoneSessionHandler();
            handler.initSessionHandler(runtimeServices);
            sessionService.registerHandler(handler);
        }
                        
    	// Register user HttpSession handler
        handler = sessionService.getHandler(GlobalContextSessionHandler.getName());
    	if (handler == null) {
            handler = new GlobalContextSessionHandler();
            handler.initSessionHandler(runtimeServices);
            sessionService.registerHandler(handler);
        }
                
    	// The runtime is recorded as active for this request, so a nested invoke in the same
    	// request finds it as originalRuntimeManager.
    	PHPRuntimeFactory.setActiveRuntime(requestId, runtimeManager);    	
    }
    
    /**
     * Permanently destroy the p8 runtime configuration.
     */
    private void destroyRuntime()
    {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "destroyRuntime", "Destroying runtime:"+runtimeManager);
        
        // After the first call, runtimeManager is null, so repeated calls do nothing.
        // terminateRuntime then skips releasing to the pool.
        if (runtimeManager != null)
        {
            // Important: first remove the callbacks
            runtimeManager.setSAPICallbacks(null);

            runtimeManager.dispose();
            runtimeManager = null;
        }
        
    }
    
    /**
     * Release the p8 runtime configuration.
     * @throws SAPIException  if the operation fails.
     */
    private void terminateRuntime() throws SAPIException
    {
    	LOGGER.logp(Level.FINE, CLASS_NAME, "terminateRuntime", "Terminating runtime:"+runtimeManager);

        // With initAlways set, the runtime is disposed of instead of being returned to the pool.
        if (initAlways)
        	destroyRuntime();
        
        else if (runtimeManager != null)
        {
            // Important: first remove the callbacks
        	runtimeManager.setSAPICallbacks(null);
        	PHPRuntimeFactory.releaseRuntime(runtimeManager);
            runtimeManager = null;
        }    

        // The previous active runtime is restored for the request. When there was none, the entry
        // is removed.
        PHPRuntimeFactory.setActiveRuntime(requestId, originalRuntimeManager);
        if (originalRuntimeManager != null) {
	        originalRuntimeManager.switchTo();
	        originalRuntimeManager = null;
        }
        else
        	PHPRuntimeFactory.removeActiveRuntime(requestId);

    }
    
    /** 
     * Invokes a PHP script handler with supplied parameters.
     * @param info     Handler information
     */        
    public void invoke(HandlerInfo info)
    {
        // handlerName is an instance field overwritten on each call, so concurrent invoke calls on
        // one instance share it.
        handlerName = info.handler;
    	
        String eventName = (String)GlobalContext.zget("/event/_name");
        LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Got invoked with event:" + eventName);
        
        String phpClassName = null;
        String methodName = null;

        File handlerFile = new File(handlerName);
        // A handler that is not an existing path is resolved against the dependency script
        // directories.
        if (!handlerFile.exists())
        {
            String newHandlerName = scriptLocate(handlerName);
            
            if (newHandlerName == null)
            {
                // THE FOLLOWING MESSAGE HAS CANNED TRANSLATION
                LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", "SCRIPT_NOT_FOUND", new Object[]{handlerName});
                
                // This returns before any runtime is created, so neither the request status nor
                // the runtime state changes.
                return;
            }
            else
            {
                handlerName = newHandlerName;
            }
        }
        // GET, POST, PUT and DELETE take the class name from the last two path segments, CRUD
        // events from the last one only; any other event leaves phpClassName null, so no class
        // method is dispatched.
        if (methodEvents.contains(eventName)) {
	        phpClassName = getPhpClassName(handlerName, 2);
        }
        else if (crudEvents.contains(eventName)) {
        	phpClassName = getPhpClassName(handlerName, 1);
        }
        methodName = getMethodName(eventName);        
        
        try
        {
            //Initialize zend runtime   
            initRuntime();
    
            //Add p8 callbacks
            runtimeManager.setSAPICallbacks(this);
            LOGGER.log(Level.FINE, "Done with initialization:" + runtimeManager);
            
            // Provide information for REST support
            if (phpClassName != null)
            	GlobalContext.zput(REST_HANDLER_CLASSNAME, phpClassName);
                        
            try
            {
                                
                //Output stream of the current request
                OutputStream connectionOut = (OutputStream)GlobalContext.zget("/request/outputStream");  
                                              
                // Create a print stream object from output stream
                //Output result of script to PrintStream
                
                PrintStream phpOut = new PrintStream(connectionOut, false); //With auto flush false
                
                outputService = runtimeManager.getRuntimeServices().getOutputService(); 
                outputService.setOutputStream(phpOut);
                
                // Register an input stream type reading from the request input stream.
                ResourceService resourceService = runtimeManager.getRuntimeServices().getResourceService();
                PHPInputStreamType phpFileStreamType = new PHPInputStreamType(runtimeManager.getRuntimeServices());
                resourceService.registerFileStreamType(phpFileStreamType);
                // Set the base stream from which the registered stream type shall read.
                phpFileStreamType.setInputStream((InputStream)GlobalContext.zget("/request/input"));

                // The "/request/files" entry must be non-null. Each form element name can map to
                // several files, and each one becomes its own UploadedFile.
                Map<String, Map<String, String>[]> uploadedFiles = (Map<String, Map<String, String>[]>)GlobalContext.zget("/request/files");
                Set<String> keySet = uploadedFiles.keySet();
                Iterator<String> iter = keySet.iterator();
                while (iter.hasNext())
                {
                    String nameAttr = iter.next();
                    Map<String, String>[] mapArray = (Map<String, String>[]) uploadedFiles.get(nameAttr);
                    for (Map<String, String> map : mapArray)
                    {
                        UploadedFile upfile = new UploadedFile();
                        upfile.setContentType(map.get("Content-Type"));
                        upfile.setFormElementName(nameAttr);
                        upfile.setOriginalName(map.get("filename"));
                        upfile.setTempPathname(map.get("path"));                            
                        runtimeManager.setUploadedFile(upfile);
                    }
                }      
                
                
                //Start execution with all modules initialized.
                runtimeManager.startRequest();
                
                // Update global variables to contain Zero information
                new SuperGlobals(runtimeManager, info);  
                
                // If we have reused an existing request then we may need to populate some super globals with data from the current request.
                if (originalRuntimeManager != null)
                	SuperGlobals.copy(runtimeManager, originalRuntimeManager);
                
                //Set the current working directory to be the parent directory of the script.
                //By doing this we will be guaranteed that the PHP script and all included scripts will load
                //relative to the PHP script. (Assumption: An include path has been set that allows access 
                //of framework relative classes).
                FileLoadingStrategy fls = runtimeManager.getFileLoadingStrategy();  
                if (fls != null) {  
                	File f = new File(this.handlerName);  
                	if (f != null)  
                		fls.setCurrentWorkingDirectory(f.getParentFile().getAbsolutePath());  
                	}  
                
                // When the p8.debug system property is set, the script runs in debug mode with the
                // property value passed as debug properties.
                String debugProperties = System.getProperty("p8.debug");
                if (debugProperties != null)
                    runtimeManager.debugExecuteScript(handlerName, debugProperties);
                else
                    runtimeManager.executeScript(handlerName);
                
                // After the PHP script has been run, look for a PHP class definition that corresponds to the invoked REST service and call the appropriate method if present.
                if (phpClassName != null)
                {
                    ObjectClassService objectService = runtimeManager.getRuntimeServices().getObjectClassService();
                    XAPIClass phpClass = null;
                    XAPIMethod phpMethod = null;
                    XAPIMethod phpConstructorMethod = null;
                    // The REST class is looked up only after the script has run, because the
                    // script is what defines it.
                    if (objectService.isClassDefined(phpClassName))
                    {
                        phpClass = objectService.getXAPIClass(phpClassName);
                    }
                    
                    // A 404 and its message are written only when the script produced no output
                    // and set no status. Otherwise the request is treated as a plain script
                    // invocation.
                    if (phpClass == null)
                    {
                        //See if we can write anything to the response
                        if (outputService.size() == 0 && !PHPRuntimeFactory.isResponseStatusSet(requestId))
                        {
                            ResourceBundle rb = LOGGER.getResourceBundle();
                            String msgString = rb.getString("METHOD_DISPATCH_CLASS_NOT_FOUND");
                            MessageFormat msgFormat = new MessageFormat(msgString);
                            String message = msgFormat.format(new Object[] { phpClassName });
                            LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", message); 
                            GlobalContext.zput("/request/status", 404);
                            phpOut.print(message);
                        }
                        
                        LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Could not find class with name " + phpClassName + " in script " + handlerName + "; Assuming script based invocation");
                    }
    
                    if (phpClass != null)
                    {
                        XAPIMethod[] methods = phpClass.getMethods();
                        // look for the method of interest
                        for (XAPIMethod m : methods)
                        {
                            // Method names are compared exactly, including case.
                            if (m.getName().equals(methodName))
                            {
                                phpMethod = m;
                                break;
                            }
                        }
                        // look for a 0 arg ctor
                        for (XAPIMethod m : phpClass.getConstructors())
                        {
                            // The first zero-argument constructor is used. If every constructor
                            // takes arguments, the method is still invoked but no constructor
                            // runs.
                            XAPIArgument[] args = m.getArguments();
                            if (args.length == 0)
                            {
                                phpConstructorMethod = m;
                                break;
                            }
                            else
                            {
                                LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Constructor args" + m.getArguments());
                            }
                        }
                        if (phpMethod == null)
                        {
                            // A 405 is written only when the script has not already set a response
                            // status.
                            if (!PHPRuntimeFactory.isResponseStatusSet(requestId))
                            {                    
                                ResourceBundle rb = LOGGER.getResourceBundle();
                                String msgString =  rb.getString("METHOD_DISPATCH_METHOD_NOT_FOUND");
                                MessageFormat msgFormat = new MessageFormat(msgString);
                                String message = msgFormat.format(new Object[]{methodName, phpClassName}); 
                                LOGGER.logp(Level.WARNING, CLASS_NAME, "invoke", message);    
                                GlobalContext.zput("/request/status", 405);
                                phpOut.print(message);
                                GlobalContext.zput("/request/status", 405);
                                
                            }
                            else
                            {
                                LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "METHOD_DISPATCH_METHOD_NOT_FOUND", new Object[]{methodName, phpClassName});
                            }
                        }
                        else
                        {
                            LOGGER.logp(Level.FINE, CLASS_NAME, "invoke", "Invoking method {0} on object of  resource class {1}", new Object[]{methodName, phpClassName});
                            // The object is created first, then its constructor and the event
                            // method are invoked explicitly with the same runtime context.
                            XAPIObject phpObject = objectService.createObject(phpClass);
                            RuntimeContext runtimeCtxt = objectService.createRuntimeContext(null, null);
                            if (phpConstructorMethod != null)
                            {
                                objectService.invokeMethod(phpConstructorMethod, phpObject, runtimeCtxt);
                            }
                            objectService.invokeMethod(phpMethod, phpObject, runtimeCtxt);
                        }
                    }
                }                
  
                // The request ends before the flush so that any output produced while ending it is
                // still sent.
                runtimeManager.endRequest();

                outputService.flush();
                
                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.fine("Script execution finished [" + handlerName + "]");
            }
            catch (SAPIException ex)
            {
                // Output the script produced before the failure is flushed first.
                outputService.flush();
                
                // THE FOLLOWING MESSAGE HAS CANNED TRANSLATION
                LogHelper.log(LOGGER, Level.WARNING, CLASS_NAME, "invoke", "HANDLER_EXECUTION_ERROR", new Object[]{handlerName});
                
                //We are not displaying errors.
                if (!runtimeManager.getRuntimeServices().getErrorService().isDisplayErrors())
                {
                    //We set the default status to 500. Keep in mind that PHP may have already set
                    //response status.
                    GlobalContext.zput("/request/status", 500);
                }
                else
                {
                    //If response code has not yet been set then PHP has not set
                    //a meaningful response status code to be propagated by the
                    //calling application. We are safe to set it to 200 (default value).
                    if (!PHPRuntimeFactory.isResponseStatusSet(requestId))
                    {
                        // With display_errors on, the error text has already gone into the output,
                        // so an unset status defaults to 200.
                        GlobalContext.zput("/request/status", 200);
                    }
                }    

                // After a script failure, the runtime is ended and disposed of instead of being
                // pooled.
                runtimeManager.endRequest();
                
                //Destroy runtime   
                destroyRuntime();
                
                // The finally block still runs, restoring the previous active runtime.
                return; //Quit now
            }            
        }
        catch (Exception ex)
        {
            // THE FOLLOWING MESSAGE HAS CANNED TRANSLATION
            LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke", "RUNTIME_INIT_ERROR", handlerName, ex);
   
            // This also covers failures inside initRuntime, where runtimeManager may be null or
            // only partly set up.
            GlobalContext.zput("/request/status", 500);
            
            //Destroy runtime
            destroyRuntime();            
        }
        finally
        {
            //Release and reset runtime for subsequent calls   
            try
            {
                // This runs on every path that entered the try block, including after
                // destroyRuntime has cleared runtimeManager.
                terminateRuntime();
            }
            catch (SAPIException ex)
            {
                // THE FOLLOWING MESSAGE HAS CANNED TRANSLATION
                LogHelper.log(LOGGER, Level.SEVERE, CLASS_NAME, "invoke", "RUNTIME_TERMINATE_ERROR", handlerName, ex);
            }
        }
    }

    /** {@inheritDoc} */
    public int readPostData(byte[] buffer, int offset, int length)
    {
        // No POST data is supplied through this callback.
        return 0;
    }
    
    /** {@inheritDoc} */
    public void logError(byte[] errorMsg)
    {
		if (runtimeManager == null) {
			LOGGER.log(Level.FINE, "runtimeManager is null");
		} else if (runtimeManager.getRuntimeServices() == null) {
			LOGGER.log(Level.FINE, "runtimeServices is null");
		} else if (runtimeManager.getRuntimeServices().getOutputService() == null) {
			LOGGER.log(Level.FINE, "outputservice is null");
		}   	
    	// Pending script output is flushed before the error is logged.
    	runtimeManager.getRuntimeServices().getOutputService().flush();
        LOGGER.logp(Level.WARNING, CLASS_NAME, "logError", new String(errorMsg)); 
    }  
    
    private String scriptLocate(String handlerName) {
        String absPathToScript = null;
        File scriptFile = null;
        String path  = null;
        for (File scriptDir : scriptDirectories) {
        	// The handler name is appended to each dependency script directory, and the first
        	// existing file wins.
        	path  = scriptDir.getAbsolutePath() + File.separator + handlerName;
        	scriptFile = new File(path);
        	if (scriptFile.exists()) {
        		absPathToScript = path;
        		break;
        	}
        }
        
        return absPathToScript;
	}
    
    /** {@inheritDoc} */
    public String getEnv(String property)
    {
        // This reads the JVM process environment, not request data, and returns null for unset
        // names.
        return System.getenv(property);
    }

    /** {@inheritDoc} */    
    public String getP8VersionInfo()
    {
       return P8_VERSION;
    }
    
    /** {@inheritDoc} */
    public String toString()
    {
        return getClass().getName();
    }  
    
    /** {@inheritDoc} */
    public boolean equals(Object o)
    {
        return (o instanceof PHPInterpreter) && requestId == ((PHPInterpreter)o).requestId;
    }
}
