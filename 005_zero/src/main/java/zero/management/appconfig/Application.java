package zero.management.appconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.process.LoggingProcessWrapper;
import zero.management.utils.Utils;

/**
 * This class represents an Engine Code Application, basically you can test
 * if it is running, and shut it down.
 */
public abstract class Application
{
    /**
     * Class Name
     */
    private static final String CLASS_NAME=Application.class.getName();

    /**
     * Logger
     */
    private static final Logger logger= Logger.getLogger(CLASS_NAME,"zero.management.rest.resources.messages");

    private static final String MANAGEMENT_PACKAGE="zero.core";

    /**
     * The place where all configuration data is stored for an application
     */
    public static final String CONFIG_DIRECTORY="config";
    /**
     * Info key used in JSON data to get baseURL
     */
    public static final String BASE_URL_INFO_KEY="baseURL";
    /**
     * Info key used in JSON data to tell if it is managed or not
     */
    public static final String MANAGED_INFO_KEY="managed";
    /**
     * The default location for the file containing the located PID info
     */
    public static final String ZERO_PID_FILE="logs/zero.pid";
    
    /**
     * The default location for the file containing the master parent PID info (ie the one started by zso)
     */
    public static final String ZSO_PID_FILE="logs/zso.pid";
    
    public enum Status { UNKNOWN, STOPPED, STARTED }//The state in which the application is running 

    /**
     * App Directory
     */
    protected File appHome;
    
    private Context context=null;

    /**
     * Constructor just to set appHome
     * @param appHome The application home to set
     */
    protected Application(File appHome)
    {
        this.appHome=appHome;
    }

    /**
     * @return The app's java Context (it is lazy initialized) create it if it not already done
     * @exception RuntimeException if there is a problem retrieving/building the configuration for this app
     */
    protected Context getContext()
    {
        if (context!=null)
        {
        	return context;
        }
        
        // The unsynchronized null check above lets two threads that both miss it enter here one
        // after the other, so the second one rebuilds the context; the field is not volatile.
        synchronized (this)
        {
        	try
        	{
        		// The running management app reads its configuration from the global context;
        		// building a fresh Context for it would load a second copy of the same
        		// configuration.
        		if (!isThisApp()) //only create a context for applications that are not this application
        		{
        			context=new Context();
        			ConfigLoader.initialize(convertToCanconicalString(appHome),context);
        		}
        		else //use Global Context!
        		{
        			context=GlobalContext.getContext();
        		}
        	}
        	catch (Throwable t)
        	{
        		LogHelper.log(logger,Level.SEVERE,"Application","constructor","ERROR_CREATING_APPLICATION",new Object[] {appHome,t},t);
        		context=null;
        		// Any failure is rethrown unchecked, which is what getApplication relies on to
        		// turn a bad configuration into a null result.
        		throw new RuntimeException(t);
        	}
        }
        
        return context;
    }

     /**
     * @return The App's appHome
     */
    public File getAppHome()
    {
        return this.appHome;
    }

    /**
     * Get the application name (ie, "foo-bar" for "C:\ZeroInstall\foo-bar")
     * @return The name of the application
     */
    public String getName()
    {
        return getAppHome().getName();
    }

    /**
     * If this application is currently running, and accessing a context object will 
     * yield the application's own context (ie, it is sharing the configuration of 
     * this class)...
     * @return true if this application is the one running the management methods
     */
    public boolean isThisApp()
    {
    	// An app counts as "this app" only when the global /config/id equals the first line of its
    	// logs/zero.pid, so a missing or unreadable PID file always yields false.
    	if (GlobalContext.getContext()!=null)
    	{
    		String pid=(String)(GlobalContext.zget("/config/id"));
    		
    		String appPid=getPidFromFile(ZERO_PID_FILE);
    		
    		if (pid!=null&&pid.equals(appPid))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * @return The http port for this Application (-1 if there isn't one)
     */
    public int getHttpPort()
    {
    	// The config value is cast to Long, so a port stored with another numeric type fails here
    	// with a ClassCastException instead of returning -1.
    	Long result=(Long)(getContext().zget("/config/http/port"));

    	if (result!=null)
    	{
    		return result.intValue();
    	}
    	
    	return -1;
    }
    
    /**
     * @return The https port for this Application (-1 if there isn't one)
     */
    public int getHttpsPort()
    {
    	Long result=(Long)(getContext().zget("/config/https/port"));

    	if (result!=null)
    	{
    		return result.intValue();
    	}
    	
    	return -1;
    }
    
    /**
     * @return The hostname for this application (always "localhost")
     */
    public String getHostname()
    {
        return "localhost";
    }
    
    /**
     * @return The context root (it will always return "/" if it is set to blank in the config)
     */
    public String getContextRoot()
    {
    	String ct="/";
    	
        String ct1=(String)(getContext().zget("/config/contextRoot"));

        if (ct1!=null&&!ct1.equals(""))
        {
        	ct=ct1;
        }

        return ct;
    }
    
    /**
     * @return The classpath of the application
     */
    public String getClasspath()
    {
    	return (String)(getContext().zget("/config/runtime/classpath"));
    }
    
    /**
     * @return The natives path of the application
     */
    public String getNativesPath()
    {
    	return (String)(getContext().zget("/config/runtime/natives"));
    }

    /**
     * @return The base URL which applications calling this application would use if the protocol is not important
     */
    public URL getBaseURL()
    {
        return getBaseURL(null);
    }

    /**
     * @param protocol The protocol to retrieve, "http" or "https" (maybe be null to get either one the application is listening on (http is preferred))
     * @return The base URL which applications calling this application would use
     */
    public URL getBaseURL(String protocol)
    {
        String http="http";
        String https="https";
        
        // Protocol must be null, "http" or "https"; with null, http is preferred and https is used
        // only when no http port exists.
        if (protocol!=null&&!http.equals(protocol)&&!https.equals(protocol))
        {
        	throw new RuntimeException("If protocol is specified, it must be either http or https");
        }
        URL result=null;

        int port=-1;
        if (protocol==null)
        {
        	port=getHttpPort();
        	if (port==-1)
        	{
        		port=getHttpsPort();
        		if (port!=-1)
        		{
        			protocol=https;
        		}
        	}
        	else
        	{
        		protocol=http;
        	}
        }
        else
        {
        	if (protocol.equals(http))
        	{
        		port=getHttpPort();
        	}
        	else if (protocol.equals(https))
        	{
        		port=getHttpsPort();
        	}
        }
       
        // When no port is configured for the chosen protocol the result stays null, and callers
        // must handle that.
        if (port!=-1)
        {
        	String contextRoot=getContextRoot();
        	
        	if (!contextRoot.endsWith("/"))
        	{
        		contextRoot=contextRoot+"/";
        	}
        	
        	try
        	{
        		result=new URL(protocol,getHostname(),port,contextRoot);
        	}
        	catch (MalformedURLException ex)
        	{
        		
        	}
        }
        
        return result;
    }
    
    /**
     * @return The http status URL used to tell if traffic is accepted
     */
    protected abstract URL getStatusUrl();

        /**
     * @return The Status of the application (it will never return null but may return UNKNOWN if it cannot
     * accurately determine the status)
     */
    public Status getStatus()
    {
    	if (logger.isLoggable(Level.FINER))
        {
    		LogHelper.log(logger,Level.FINER,CLASS_NAME,"getStatus","Getting Status for Application["+getName()+"]");
        }

    	Status result=null;
    	// The status checks are ordered from cheap to costly: this-app, then the PID check, then
    	// an HTTP request only when a process exists.
    	if (isThisApp())
    	{
    		result=Status.STARTED;
    		if (logger.isLoggable(Level.FINER))
    		{
    			LogHelper.log(logger,Level.FINER,CLASS_NAME,"getStatus","Returning "+result+" for Application["+getName()+"]");
    		}
    	}
    	else if (!isProcessStarted())
    	{
    		result=Status.STOPPED;
    		if (logger.isLoggable(Level.FINER))
    		{
    			LogHelper.log(logger,Level.FINER,CLASS_NAME,"getStatus","Returning "+result+" for Application["+getName()+"]");
    		}
    	}
    	else if (doesUrlAnswerRequests(getStatusUrl()))
    	{
        	result=Status.STARTED;
        	if (logger.isLoggable(Level.FINER))
        	{
        		LogHelper.log(logger,Level.FINER,CLASS_NAME,"getStatus","Returning "+result+" for Application["+getName()+"]");
        	}
    	}
    	else
    	{
        	// A live process that does not answer HTTP may still be starting or stopping, so
        	// neither STARTED nor STOPPED can be claimed.
        	result=Status.UNKNOWN;//at this point we could rule out stopped, but not started!
        	if (logger.isLoggable(Level.FINE))
        	{
        		LogHelper.log(logger,Level.FINE,CLASS_NAME,"getStatus","Could not determine status, returning "+result+" for Application["+getName()+"]");
        	}
    	}

        return result;
    }
    
    /**
     * Wait for the status of this application to equal a value
     * 
     * @param ms The number of milliseconds to wait for the status to change
     * @return true if the status became equal to the desired state within the given time
     */
    public boolean waitForStatusToEqual(Status desiredStatus,int ms)
    {
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"waitForStatusToEqual","Waiting ["+(ms/1000)+"] seconds for Application["+getName()+"] to chanage to status ["+desiredStatus+"]");
        }
    	
    	long currentTime=System.currentTimeMillis();
    	long waitUntilTime=currentTime+ms;
    	
    	boolean success=false;
    	
    	//Poll the status until it matches or the time runs out
    	while (!success&&currentTime<waitUntilTime)
    	{
    		success=(getStatus()==desiredStatus);
    		
    		currentTime=System.currentTimeMillis();
    	}
    	
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"waitForStatusToEqual","Result of waiting for status to change to ["+desiredStatus+"] = "+success);
        }
    	
    	return success;
    }

    /**
     * @return The application info
     */
    public Map<String,Object> getInfo()
    {
        Map<String,Object> jo=new HashMap<String,Object>();
        // The base URL is null when the app has neither an http nor an https port,
        // since getBaseURL() then returns null.
        URL baseURL=getBaseURL();
        jo.put(BASE_URL_INFO_KEY,baseURL==null?null:baseURL.toString());
        if (this instanceof ManagedApplication)
        {
            jo.put(MANAGED_INFO_KEY,true);
        }
        else
        {
            jo.put(MANAGED_INFO_KEY,false);
        }
        return jo;
    }
    
    /**
     * Gets a value in this apps configuration based on the path.
     */
    public Object zgetConfigValue(String s) 
    {
      // Only paths under /config may be read; a null path throws a NullPointerException.
      if (!s.startsWith("/config")) throw new IllegalStateException("This API can only be used for /config values");

      return getContext().zget(s);
    }
    
    /**
     * Lists a value in this apps configuration based on the path.
     */
    public List<String> zlistConfigValue(String s) 
    {
      if (!s.startsWith("/config")) throw new IllegalStateException("This API can only be used for /config values");

      return getContext().zlist(s,false);
    }
    
    public abstract void start();
    
    public abstract void stop();

    /**
     * The factory method to create a managed or unmanaged Application for an app with the name,
     * using the parent of the root directory (/config/root, or the current directory) as the parent
     * directory for all applications
     * @param appName The name of the application (will look for it in the parent directory as:
     *   directory/appName.  If created from a distribution, config/id should be set to this value, though even if it isn't, it may
     *   still work
     * @return The Application model object.   Or null if the application is not installed at that location
     */
    public static Application getApplication(String appName)
    {
        return getApplication(new File(getParentDir(),appName),true);
    }

    /**
     * The factory method to create a managed or unmanaged Application for an app with the name,
     * using the parent of the root directory (/config/root, or the current directory) as the parent
     * directory for all applications
     * @param appName The name of the application (will look for it in the parent directory as:
     *   directory/appName.  If created from a distribution, config/id should be set to this value, though even if it isn't, it may
     *   still work
     * @param validateConfig true if the configuration should be validated when the application object is created
     * @return The Application model object.   Or null if the application is not installed at that location or if the
     *   configuration could not be loaded
     */
    public static Application getApplication(String appName,boolean validateConfig)
    {
        return getApplication(new File(getParentDir(),appName),validateConfig);
    }
    
    /**
     * The factory method to create a managed or unmanaged Application for an app in the filesystem.  Will validate that the application is installed there
     * @param appHome The application's root
     * @return The Application model object.   Or null if the application is not installed at that location
     */
    public static Application getApplication(File appHome)
    {
    	return getApplication(appHome,true);
    }
    
    /**
     * This factory method will create an Application object for the given location
     * 
     * @param appHome Where the application is located
     * @param validateConfig true if the configuration should be validated when the application object is created
     * @return The app managed or unmanaged.   Null if appHome is not a Zero Engine Code application or the configuration could not be loaded
     */
    public static Application getApplication(File appHome, boolean validateConfig)
    {
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"getApplication","Creating Application Management Object from appHome="+appHome);
        }

    	if (Utils.isZeroApp(appHome)==false)
    	{
    		if (logger.isLoggable(Level.FINE))
            {
        		LogHelper.log(logger,Level.FINE,CLASS_NAME,"getApplication","No application found at appHome="+appHome);
            }

    		return null;
    	}
    	    	
    	Application result=null;
        try
        {
        	// An app is managed exactly when it has an expanded dependency on the zero.core
        	// package; otherwise it is unmanaged.
        	File dependentZero=Utils.getDependentProjectExpandedDir(appHome,MANAGEMENT_PACKAGE);

        	if (dependentZero==null)
        	{
        		if (logger.isLoggable(Level.FINE))
        		{
        			LogHelper.log(logger,Level.FINE,CLASS_NAME,"getApplication","UnmanagedApplication found at appHome="+appHome);
        		}
        		
        		result=new UnmanagedApplication(appHome);
        	}
        	else
        	{
        		if (logger.isLoggable(Level.FINE))
        		{
        			LogHelper.log(logger,Level.FINE,CLASS_NAME,"getApplication","ManagedApplication found at appHome="+appHome);
        		}
        		
        		result=new ManagedApplication(appHome);
        	}

        	if (validateConfig)
        	{
        		// Forcing the lazy context here makes a bad configuration surface now, and the
        		// catch below then yields null instead of an object that fails later.
        		result.getContext(); //executing this validates that the context will be created (for the app)
        	}
        }
        catch (Exception ex)
        {
        	// Exceptions are swallowed without logging, so callers see only null for both a
        	// missing app and a broken configuration.
        	result=null;
        }
        
        return result;
    }

    public boolean isProcessStarted()
    {
    	if (isThisApp())//it's always true for this app
    	{
    		return true;
    	}
    	
    	boolean result=false;
	    // The zero PID is checked first; the zso master PID is the fallback when that process is
	    // not found running.
	    String pid=getPidFromFile(ZERO_PID_FILE);
    	if (pid!=null)
    	{
    		result=isProcessStarted(pid);
    	}
    	
    	if (result==false)
    	{
    		pid=getPidFromFile(ZSO_PID_FILE);
    		if (pid!=null)
    		{
    			result=isProcessStarted(pid);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Kills the application's processes using the native library (fails if that is not available)
     * @return true if the processes were killed or are no longer running and false if otherwise
     * @throws IllegalStateException If you call this on yourself
     */
    public boolean kill()
    {
    	// Killing the current process would end the JVM running this code, so self-kill is
    	// refused.
    	if (isThisApp())
    	{
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"kill","kill() was called when isThisApp()==true -- not allowed");
    		throw new IllegalStateException("kill() not allowed on self");
    	}
    	
    	boolean result=true;
    	// The zso master is stopped first, presumably so it cannot restart the child; the return
    	// is false if either kill fails.
    	String pid=getPidFromFile(ZSO_PID_FILE);
    	
    	//kill the master at the same time!
    	if (pid!=null)
    	{
    		if (isProcessStarted(pid)==true)//check that it is running before kiling it
    		{
    			result=killProcess(pid);
    		}
    	}
    	
    	pid=getPidFromFile(ZERO_PID_FILE);
    	
    	if (pid!=null)
    	{
    		if (isProcessStarted(pid)==true)
    		{
    			// The kill runs before the && so the zero process is stopped even when the master
    			// kill failed.
    			result=killProcess(pid) && result;
    		}
    	}

    	return result;
    }

    private String getPidFromFile(String relativeFile)
    {
        String result=null;
        
        File pidFile=new File(getAppHome(),relativeFile);
        if (pidFile.isFile())
        {
            BufferedReader br=null;
            try
            {
                br=new BufferedReader(new FileReader(pidFile));
                
                //The PID is the first line of the file
                String pidString=br.readLine();
                // Only the first line is read, and whitespace is trimmed; an empty file gives
                // null, a blank first line gives "".
                br.close();
                
                if (pidString!=null)
                {
                	pidString=pidString.trim();
                    result=pidString;
                }
            }
            catch (Exception ex)
            {
                //Can't know if we can open the file...Try to do other IO stuff and close, catch again
                try
                {
                	if (br!=null)
                	{
                		br.close();
                	}
                }
                catch (IOException ioex)
                {
                    //To catch close error -ignore
                }
                
                LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"isAppRunning","IO_ERROR_CHECKING_FOR_PROCESS",new Object[] {pidFile,ex},ex);
            }
        }
        
        return result;
    }
    
    private boolean isProcessStarted(String pid)
    {
        boolean running=false;
        
        try
        {
        	if (ProcessFactory.isLibraryAvailable())
        	{
        		try
        		{
        			zero.management.nativ.process.Process p=ProcessFactory.bindTo(pid);
        			running=p.isAlive();
        		}
        		catch (ProcessHasExitedException ex)
        		{
        			// An exited process is a definite "not running", unlike the other failures
        			// logged below, which also leave running false.
        			running=false;
        		}
        		catch (ProcessOpException ex)
        		{
        			LogHelper.log(logger,Level.FINE,CLASS_NAME,"isProcessStarted","ProcessOpException occurred -- assume process does not exist: "+ex,ex);
        			//don't do anything
        		}
        	}
        	else
        	{
            	if (logger.isLoggable(Level.FINE))
                {
            		LogHelper.log(logger,Level.FINE,CLASS_NAME,"isProcessStarted","Native library is not available, alternative method will be used");
                }
        		running=isProcessRunningFallbackMethod(pid);
        	}
        }
        catch (Exception ex)
        {
            LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"isAppRunning","IO_ERROR_CHECKING_FOR_PROCESS",new Object[] {pid,ex},ex);
        }
        
        return running;
    }
    
    private boolean killProcess(String pid)
    {
    	// Without the native library no kill is attempted and false is returned, even though the
    	// fallback can still detect processes.
    	if (!ProcessFactory.isLibraryAvailable())
    	{
    		return false;
    	}
    	
    	boolean result=true;
    	try
       	{
       		zero.management.nativ.process.Process p=ProcessFactory.bindTo(pid);
       		if (p.isAlive())
       		{
       			p.stop();
       		}
       	}
       	catch (ProcessHasExitedException ex)
       	{
       		//don't do anything
       	}
       	catch (ProcessOpException otherEx)
       	{
       		result=false;
       		LogHelper.log(logger,Level.FINE,CLASS_NAME,"killProcess","ProcessOpException occurred -- assume kill failed: "+otherEx,otherEx);
       	}
    	
    	return result;
    }

    
    private boolean isProcessRunningFallbackMethod(String pid) throws IOException
    {
    	String osName=System.getProperty("os.name");
    	boolean running=false;

    	// On Linux a live PID has a /proc/<pid> entry; the PID string is not checked, so odd file
    	// contents just give a path that does not exist.
    	if (osName.equalsIgnoreCase("Linux"))
    	{
    		if  (logger.isLoggable(Level.FINE))
    		{
    			LogHelper.log(logger,Level.FINE,CLASS_NAME,"isProcessRunningFallBackMethod","Using fallback method on Linux to determine if process exists");
    		}

    		File procPidFile=new File("/proc/"+pid);
    		if (procPidFile.exists())
    		{
    			running=true;
    		}
    	}
    	else if (osName.toLowerCase().indexOf("win")!=-1)
    	{
    		if  (logger.isLoggable(Level.FINE))
    		{
    			LogHelper.log(logger,Level.FINE,CLASS_NAME,"isProcessRunningFallBackMethod","Using fallback method on Windows to determine if process exists");
    		}

    		String filter="\"PID eq "+pid+"\"";
    		String[] cmd={"tasklist","/FI",filter};

    		ProcessBuilder procB=new ProcessBuilder(cmd);
    		Map<String,String> envm=procB.environment();

    		// The Path is extended with the SystemRoot directories so tasklist can be found even
    		// with a sparse inherited Path; a missing Path becomes the text "null" followed by
    		// these entries.
    		String path=envm.get("Path");			
    		String sysroot=envm.get("SystemRoot");
    		if (sysroot!=null)
    		{
    			path=path+";"+sysroot+";"+sysroot+"\\System32"+";"+sysroot+"\\System32\\Wbem";
    			envm.put("Path",path);
    		}

    		Process proc=procB.start();
    		LoggingProcessWrapper pw=new LoggingProcessWrapper(proc);

    		try
    		{
    			pw.waitFor();

    			String op=pw.getOutput();

    			//The process exists if the PID shows up in the tasklist output

    			//Example raw output:
    			//tasklist /FI "PID eq 1402"
    			//Image Name PID Session Name Session# Mem Usage
    			//====================================================
    			//java.exe 1402 Console 1 39,280 K


    			int idx=op.indexOf(" "+pid+" ");
    			if (idx!=-1)
    			{
    				running=true;
    			}
    		}
    		catch (InterruptedException ex)
    		{
    			//Could not finish the process, assume not running
    		}
    	}
    	else
    	{
    		if  (logger.isLoggable(Level.FINE))
    		{
    			LogHelper.log(logger,Level.FINE,CLASS_NAME,"isProcessRunningFallBackMethod","No fallback method available to determine if process exists, assuming true");
    		}

    		//Give up, just assume process is running
    		running=true;
    	}

    	return running;
    }

    /**
     * @return The list of files in the config directory
     */
    public String[] getConfigFileList()
    {
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"getConfigFileList","Retrieving Config File List");
        }

        File configDir=new File(getAppHome(),CONFIG_DIRECTORY);
        
        List<File> allFiles=findAllFilesInDirectory(configDir);
        
        String[] result=new String[allFiles.size()];

        for (int i=0;i<allFiles.size();i++)
        {
            result[i]=convertToRelative(configDir,allFiles.get(i));
        }

        return result;
    }

    /**
     * @param file The relative config file
     * @return The contents of the config file from the config directory.  The configDir + file must exist
     * @throws IOException if there is an IO exception when accessing the file
     */
    public String getConfigFile(String file) throws IOException
    {
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"getConfigFile","Retrieving Config File ["+file+"]");
        }

    	File configDir=new File(getAppHome(),CONFIG_DIRECTORY);
    	File configFile=resolveConfigFile(configDir,file);
    	if (!configFile.isFile())
    	{
    		throw new IOException("File not found: "+configFile);
    	}
    	
    	return loadFile(configFile);
    }
    
    /**
     * Saves content to the config file, creating any missing parent directories
     * @param file This is the file to save relative to the application's config directory.  It must not exist as a directory
     * @param contents The contents to save, if you want to only clear the file pass in "" (an empty string)
     * @throws IOException if the file exists as a directory or cannot be written
     */
    public void saveConfigFile(String file,String contents) throws IOException
    {
    	if (logger.isLoggable(Level.FINE))
        {
    		LogHelper.log(logger,Level.FINE,CLASS_NAME,"saveConfigFile","Saving Config File ["+file+"]");
        }

    	File configDir=new File(getAppHome(),CONFIG_DIRECTORY);
    	File configFile=resolveConfigFile(configDir,file);
    	
    	if (configFile.isDirectory())
    	{
    		throw new IOException("File exists as directory: "+configFile);
    	}
    	    	
    	saveFile(configFile,contents);
    }
    
    /**
     * @param configDir The application's config directory
     * @param file The file relative to the config directory
     * @return The file within the config directory
     * @throws IOException if the file does not lie within the config directory
     */
    private File resolveConfigFile(File configDir,String file) throws IOException
    {
    	File configFile=new File(configDir,file);
    	// The trailing separator stops a sibling such as "config2" from passing the prefix check
    	// against "config"; canonical paths also resolve ".." and links, so "../x" is rejected.
    	String canonicalDir=configDir.getCanonicalPath()+File.separator;
    	String canonicalFile=configFile.getCanonicalPath();
    	// Any file name that canonicalizes outside the config directory, including one naming the
    	// directory itself, is refused before any read or write happens.
    	if (!canonicalFile.startsWith(canonicalDir))
    	{
    		throw new IOException("File is not in the config directory: "+file);
    	}
    	return configFile;
    }
    
    /**
     * If a URL can be accessed and returns any response, then it will be considered 'answering'
     * Will return a false if no response could be obtained
     * 
     * @param url The URL to test
     * @return true if it is answering http requests (with any status code)
     */
    private boolean doesUrlAnswerRequests(URL url)
    {
    	if (url==null)
    	{
    		return false;
    	}
    	
    	int responseCode=-1;
    	
    	HttpURLConnection conn=null;
    	
        try
        {
        	if  (logger.isLoggable(Level.FINER))
        	{
        		LogHelper.log(logger,Level.FINER,CLASS_NAME,"doesUrlAnswerRequests","Checking that Base URL ["+url+"] will answer http request");
        	}

        	conn=(HttpURLConnection)Utils.openAcceptAllConnection(url);
            responseCode=conn.getResponseCode();
        }
        //ProtcolException should trap an *answer compliance* issue
        catch (ProtocolException ex)
        {
        	if  (logger.isLoggable(Level.FINE))
        	{
        		LogHelper.log(logger,Level.FINE,CLASS_NAME,"doesUrlAnswerRequests","There was an ProtocolException testing if the application will respond: "+ex,ex);
        		// Both messages are logged only at FINE, but the 500 is set regardless of logging.
        		LogHelper.log(logger,Level.FINE,CLASS_NAME,"doesUrlAnswerRequests","The application answered, but there was a protocol problem: response code set to 500");
        	}
        	//we got answer from the server, but it's not compliant with http protocol reponse code
        	//since we just wanted to know that a connection answered
        	//and not how it answered, we set the response code to 500
     		responseCode=500;
        }
        catch (IOException ex)
        {
        	//The URL probably won't answer, so return false
        	if  (logger.isLoggable(Level.FINE))
        	{
        		LogHelper.log(logger,Level.FINE,CLASS_NAME,"doesUrlAnswerRequests","There was an IO exception testing if the application will respond: "+ex,ex);
        	}
        }
        finally
        {
        	if (conn!=null)
        	{
        		conn.disconnect();
        	}
        }

        // Only -1, meaning no response at all, counts as not answering; every real status code,
        // errors included, means answering.
        if (responseCode==-1)
        {
        	return false;
        }
        	
        return true;        
    }

    /**
     * @param root The root of the directory from which we are finding all the files
     * @return The list of files in the root directory
     */
    private List<File> findAllFilesInDirectory(File root)
    {
        // A missing config directory makes getConfigFileList throw instead of returning an empty
        // list.
        if (!root.isDirectory())
        {
            throw new RuntimeException("root must be a directory");
        }

        List<File> files=new ArrayList<File>();

        File[] children=root.listFiles();

        for (File afile: children)
        {
            // Hidden directories are skipped, but hidden files in visited directories are still
            // listed.
            if (afile.isDirectory()&&!afile.isHidden())
            {
            	files.addAll(findAllFilesInDirectory(afile));
            }
            else if (afile.isFile())
            {
                files.add(afile);
            }
        }

        return files;
    }

    /**
     * @param root The root directory of the file used for relativity
     * @param fileInRoot The file whose path is relative to a root
     * @return The relative path of a child of some root
     */
    private String convertToRelative(File root,File fileInRoot)
    {
        try
        {
            String canonicalRoot=root.getCanonicalPath();
            String canonicalFileInRoot=fileInRoot.getCanonicalPath();
            //Normalize to / just in case
            canonicalRoot=canonicalRoot.replace('\\','/')+'/';
            canonicalFileInRoot=canonicalFileInRoot.replace('\\','/');

            if (!canonicalFileInRoot.startsWith(canonicalRoot))
            {
                throw new RuntimeException("The fileInRoot was not actually in the root dir given");
            }

            String result=canonicalFileInRoot.substring(canonicalRoot.length());

            return result;
        }
        catch (IOException ioex)
        {
            throw new RuntimeException(ioex);
        }
    }

    /**
     * @param file The file to convert
     * @return File converts to the normalized path string or simply the absolute path if the IOException occurs
     */
    private static String convertToCanconicalString(File file)
    {
        String result=file.getAbsolutePath();
        try
        {
            result=file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            //ignore (will just use the absolute path(!))
        }

        return result;
    }

    /**
     * Load the file into a string
     * @param aFile The file to load
     * @return The String data from aFile
     */
    private String loadFile(File aFile) throws IOException
    {
        StringBuilder result=new StringBuilder();

        char[] buffer=new char[1024];
        Reader reader=null;
        int numRead=0;
        try
        {
            reader=new BufferedReader(new FileReader(aFile));

            while ((numRead=reader.read(buffer))!=-1)
            {
                result.append(String.valueOf(buffer,0,numRead));
            }
        }
        finally
        {
            if (reader!=null)
            {
                reader.close();
            }
        }

        return result.toString();
    }
    
    /**
     * Saves the file to disk, but if the parent file does not exist, it will create the parent directory
     * @param aFile The file to save
     * @param contents The contents to write out, if the file exists it will be overwritten
     * @throws IOException if there is an issue writing the content to the file
     */
    private void saveFile(File aFile,String contents) throws IOException
    {
    	File aFilesParent=aFile.getParentFile();
    	if (aFilesParent!=null&&!aFilesParent.exists())
    	{
    		// The mkdirs result is not checked; a failed create surfaces as an IOException from
    		// the FileWriter below.
    		aFilesParent.mkdirs();
    	}
    	
    	Writer writer=null;
        try
        {
            // FileReader and FileWriter use the platform default charset, so files are read and
            // written in that encoding.
            writer=new FileWriter(aFile);

            writer.write(contents);
        }
        finally
        {
            if (writer!=null)
            {
                writer.close();
            }
        }
    }
    
    private static File getParentDir()
    {
    	String root=(String)(GlobalContext.zget("/config/root"));
    	File rootDir=null;
    	
    	if (root!=null)
    	{
    		rootDir=new File(root);
    	}
    	else
    	{
    		// With no /config/root, the current directory stands in as the root; applications are
    		// looked up in its parent.
    		rootDir=new File(".");
    	}
    	
    	try
    	{
    		rootDir=rootDir.getCanonicalFile();
    	}
    	catch (IOException ex)
    	{
        	// If the canonical path cannot be built, the absolute path is used, so getParentFile
        	// still works for "."-based paths.
        	rootDir=rootDir.getAbsoluteFile();    		
    	}
    	
    	// This returns null when the root is a filesystem root, and new File(null, name) then
    	// resolves appName against the current directory.
    	return rootDir.getParentFile();
    }
}
