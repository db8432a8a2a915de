package zero.cli.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * A Helper class used for extracting settings information from the local properties file.
 * 
 */
public class Repository 
{
	private static final String CLASS_NAME = Repository.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);
    
    /**
     * Fallback values consulted by getLocalProperties through new Properties(defaults); a key set
     * in the local properties file always wins over these.
     */
    private static Properties defaults = new Properties();
    
    private static String userhomeKey = "user.home";
    private static String userhomeKey2 = "userhome";
    private static String zerohomeKey = "zerohome";
    private static String repoRootKey = "repo.root";
    private static String localCheckProjectVersion = "local.check.project.version";
    private static String localPropsPath = "config/local.properties";
    private static String localValidateBootstrap = "local.validate.bootstrap";
	
    static 
    {
    	// The stored default still holds a literal ${zerohome} placeholder; expandVars replaces it
    	// at read time with the canonical zerohome path, so the repository root defaults to
    	// <zerohome>/zero-repository.
    	defaults.setProperty(repoRootKey, "${" + zerohomeKey + "}/" + "zero-repository");
    	defaults.setProperty(localCheckProjectVersion, "true");
    	defaults.setProperty(localValidateBootstrap, "false");
    }
    
    public static final String HTTP_CONNECT_TIMEOUT = "http.connect.timeout"; 
    public static final String HTTP_READ_TIMEOUT = "http.read.timeout"; 
    public static final String USE_SYSTEM_PROXIES = "use.system.proxies"; 
    
    private String moduleGroup;
    private File zerohome;
    private File appdir;
    private Properties localProperties;
    
    public Repository(File zerohome, File appdir)
    {
    	this.zerohome = zerohome;
    	this.appdir = appdir;
    }
    
    /**
     * Extract repo root from local properties.
     * 
     * @return File indicating repo root directory
     * @throws CliException
     */
	public File getRepoRoot()
		throws CliException 
	{
		String repoRoot = getLocalProperty(repoRootKey);
		
		if (repoRoot != null)
		{
			return new File(repoRoot);
		}
		else
		{
			throw new CliException(Messages.getString("Repository.couldNotGetProperty", ToolsUtils.getPath(getLocalPropertiesFile()), repoRootKey));
		}
	}
	
	/**
	 * @return File directory of the current module group
	 * @throws CliException
	 */
    public File getModuleGroupDir()
			throws CliException 
	{
		return getModuleGroupDir(getModuleGroup());
	}

	/**
	 * @param moduleGroup
	 * @return File directory of the given module group
	 * @throws CliException
	 */
	public File getModuleGroupDir(String moduleGroup)
			throws CliException 
	{
		return ToolsUtils.createFile(getRepoRoot(), moduleGroup);
	}
	/**
	 * @return File directory of the given module group's local repository.
	 * @throws CliException
	 */
	public File getLocalRepository()
			throws CliException 
	{
		return getLocalRepository(getModuleGroupDir());
	}

	/**
	 * @return File directory of the current module group's local repository for the given homes.
	 * @throws CliException
	 */
	public static File getLocalRepository(File zerohome, File appdir)
			throws CliException 
	{
		return new Repository(zerohome, appdir).getLocalRepository();
	}
	/**
	 * @param moduleGroupDir directory of the module group
	 * @return File directory of the local repository
	 * @throws CliException
	 */
	public File getLocalRepository(File moduleGroupDir)
			throws CliException 
	{
		return new File(moduleGroupDir, "modules");
	}
	
	public File getExpandedDirectory()
			throws CliException 
	{
		return getExpandedDirectory(getModuleGroupDir());
	}

	public File getExpandedDirectory(File moduleGroupDir)
			throws CliException 
	{
		return new File(moduleGroupDir, "expanded");
	}

	/**
	 * @return the directory used to find the "private" repository and expanded directories
	 */
	public File getPrivateRoot()
	{
		return new File(appdir, "private");
	}
	
	/**
	 * @return the private repository directory
	 */
	public File getPrivateRepository()
	{
		return new File(getPrivateRoot(), "modules");
	}
	
	/**
	 * @return The private expanded directory
	 */
	public File getPrivateExpanded()
	{
		return new File(getPrivateRoot(), "expanded");
	}
	
	/**
	 * @return setting indicating whether project version should be checked
	 * @throws CliException
	 */
	public boolean getCheckProjectVersion()
			throws CliException
	{
		return getBooleanLocalProperty(localCheckProjectVersion);
	}

	/**
	 * @return setting indicating whether the bootstrap should be validated
	 * @throws CliException
	 */
	public boolean getValidateBootstrap()
			throws CliException
	{
		return getBooleanLocalProperty(localValidateBootstrap);
	}

	/**
	 * Returns false when the property is missing. Boolean.parseBoolean does not throw, so any
	 * value other than "true" (case-insensitive) also gives false.
	 */
	public boolean getBooleanLocalProperty(String property)
			throws CliException
	{
		boolean result = false;
		String check = getLocalProperty(property);

		if (check != null)
		{
			try
			{
				result = Boolean.parseBoolean(check);
			}
			catch (Exception ex)
			{
	      // fine
			}
		}

		return result;
	}
	
	public Properties getLocalProperties()
			throws CliException 
	{
		// Loaded once and cached for this instance. Later changes to the file, or calling
		// setZerohome afterwards, do not affect the cached result.
		if (localProperties == null)
		{
			localProperties = new Properties(defaults);
			FileInputStream fis = null;
			File f = getLocalPropertiesFile();
		
			try
			{
				// A missing or unreadable file is only logged as a warning, so callers still get
				// the defaults plus the home keys added below.
				fis = new FileInputStream(f);
				localProperties.load(fis);
			}
			catch (IOException ie)
			{
				LogHelper.log(log, Level.WARNING, CLASS_NAME, "getLocalProperties", Messages.getString("Zero.couldNotFindFile", f.getPath()), ie);
			}
			finally 
			{
				try 
				{
					if (fis != null)
					{
						fis.close();
					}
				}
		    	catch (IOException e)
				{
		    		// A failure while closing the stream is fatal, even though a failure to open
		    		// or read it is not.
		    		throw new CliException(e);
				}
			}
			
			try 
			{
				// These keys are put into the loaded table, not into defaults, so they override
				// any value with the same name in the file. expandVars relies on them for
				// substitution.
				localProperties.put(userhomeKey, System.getProperty("user.home"));
				localProperties.put(userhomeKey2, System.getProperty("user.home"));
				localProperties.put(zerohomeKey, zerohome.getCanonicalPath());
			} 
			catch (IOException e) 
			{
				// shouldn't happen
			}
		}
		return localProperties;
	}

	public String getLocalProperty(String property)
			throws CliException 
	{
		Properties localProps = getLocalProperties();
		// Placeholders are expanded only in the returned value, never in the stored properties, so
		// every read repeats the substitution.
		return expandVars(localProps.getProperty(property), localProps);
	}

	/**
	 * @return boolean indicating whether the given module group has been configured locally
	 * @throws CliException
	 */
	public boolean isModuleGroupConfigured(String moduleGroup)
	throws CliException {
	// A module group counts as configured only when site.xml exists in its directory. The
	// directory alone is not enough.
	boolean result = false;
	
	File moduleGroupDir = getModuleGroupDir(moduleGroup);
	//Check if workspace exist
	File site = new File(moduleGroupDir, "site.xml");
	if (site.exists())
		result = true;
	return result;
	}

	/**
	 * @return name of the current module group
	 * @throws CliException
	 */
	public String getModuleGroup()
			throws CliException 
	{
		// Lookup order is the explicit setter, then the history recorded under appdir, then the
		// history under zerohome. It throws only when all three give nothing.
		if (moduleGroup != null)
		{
			return moduleGroup;
		}
		
		if (appdir != null)
		{
			String result = ZeroHistory.getModuleGroup(appdir);
			
			if (result != null)
			{
				return result;
			}
		}
		
		String result = ZeroHistory.getModuleGroup(zerohome);
		
		if (result != null)
		{
			return result;
		}
		
		throw new CliException(Messages.getString("Zero.couldNotFindModuleGroup"));
	}
	
	public void setModuleGroup(String moduleGroup)
	{
		this.moduleGroup = moduleGroup;
	}
	
	public File getZerohome() 
	{
		return zerohome;
	}

	public void setZerohome(File zerohome) 
	{
		this.zerohome = zerohome;
	}
	
	public File getAppdir() 
	{
		return appdir;
	}

	public void setAppdir(File appdir) 
	{
		this.appdir = appdir;
	}

	/**
	 * @return File local properties file
	 */
	protected File getLocalPropertiesFile()
	{
		// The file path is computed from the current zerohome each time, so it reflects
		// setZerohome calls made even after the properties have already been cached.
		return new File(zerohome, localPropsPath);
	}
	
	private String expandVars(String path, Properties props)
	{
		if (path != null)
		{
			// The order matters. repo.root is substituted first, and its own value may contain
			// ${zerohome}, which the next line then expands. For example, "${repo.root}/x" with
			// the default becomes "<zerohome>/zero-repository/x". The value of a single
			// placeholder is never expanded recursively beyond this fixed order.
			path = path.replace(("${" + repoRootKey + "}"), props.getProperty(repoRootKey));
			path = path.replace(("${" + zerohomeKey + "}"), props.getProperty(zerohomeKey));
			path = path.replace(("${" + userhomeKey + "}"), props.getProperty(userhomeKey));
			// ${userhome} is filled from the user.home entry, which holds the same value as the
			// userhome entry.
			path = path.replace(("${" + userhomeKey2 + "}"), props.getProperty(userhomeKey));
		
			return path;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Each of the two blocks below is attempted independently. Any failure is logged only at FINE
	 * level and is otherwise ignored, so this method never throws.
	 */
	public void configureRemoteConnection()
	{
        String sourceMethod = "configureProxySettings"; //$NON-NLS-1$
		
		// Configure the remote connections in java proxy
		try
		{
			
      boolean useSystemProxyValue;
      useSystemProxyValue = getBooleanLocalProperty(USE_SYSTEM_PROXIES);
			if (useSystemProxyValue)
			{
				if (log.isLoggable(Level.FINE))
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Set useSystemProxies to true");
        
        // The JVM-wide flag is only ever turned on here, never off, so it applies to every later
        // connection made in this process.
        System.setProperty("java.net.useSystemProxies", "true");
      
      }
      
      
    }
    catch (Exception ex)
		{
      if (log.isLoggable(Level.FINE))
        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Error configuring proxy", ex); //$NON-NLS-1$
 		} 
		try
		{
      String sslSocketFactoryProvider;
      sslSocketFactoryProvider = getLocalProperty("ssl.SocketFactory.provider");
			if (sslSocketFactoryProvider != null)
      {
				// These change process-wide java.security settings, and only when the key is
				// present in the local properties.
				Security.setProperty("ssl.SocketFactory.provider", sslSocketFactoryProvider);
        
      }

      String sslServerSocketFactoryProvider;
      sslServerSocketFactoryProvider = getLocalProperty("ssl.ServerSocketFactory.provider");
			if (sslServerSocketFactoryProvider != null)
      {
				Security.setProperty("ssl.ServerSocketFactory.provider", sslServerSocketFactoryProvider);
        
      }
    }
    catch (Exception ex)
		{
      if (log.isLoggable(Level.FINE))
        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Error configuring ssl providers", ex); //$NON-NLS-1$
    }
  }
}
