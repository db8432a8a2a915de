/*
 * Serves JAAS login configuration from the global context tree under
 * /config/security/jaas/loginModules, keyed by login configuration name. initialize creates one
 * shared instance, and its constructor runs createConfig. createConfig rebuilds the
 * name-to-entries map from the tree and installs the instance as the JVM-wide JAAS Configuration.
 * refresh repeats that rebuild so that config changes take effect, and getAppConfigurationEntry
 * reads whichever map is current.
 */
package zero.core.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import zero.core.context.GlobalContext;

/**
 * JAAS config.
 * <pre>
 * {@code
 * /config/security/jaas/
 *                        loginModules/
 *                                     <loginModuleName>/
 *                                                       <index>/
 *                                                               module
 *                                                               controlFlag
 *                                                               options
 * }
 * </pre>
 * 
 * e.g.,
 * <pre>
 * {@code
 * /config/security/jaas/loginModules/
 *                                     ZeroLoginModule/
 *                                                     0/
 *                                                       module = zero.core.security.jaas.ZeroLoginModule
 *                                                       controlFlag = REQUIRED
 *                                                       options/
 *                                                               debug = false
 *                           
 * }
 * </pre>
 * 
 *
 */
public class JAASConfig extends Configuration {
    
    private static final String CLASS_NAME = JAASConfig.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    /**
     * Maps each configuration name to its login module entries in config order; each createConfig
     * call replaces it with a fresh map.
     */
    private Map<String, List<AppConfigurationEntry>> configEntries;
    /**
     * Shared instance handed out by initialize; null until the first call.
     */
    private static Configuration self;
    
    /**
     * Private so that instances come only from initialize; building one also installs it as the
     * JAAS Configuration.
     */
    private JAASConfig() {
  	    createConfig();
    }
       
    /**
     * {@inheritDoc}
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getAppConfigurationEntry", appName);
        }
        // An unknown name yields null rather than an empty array.
        List<AppConfigurationEntry> entries = configEntries.get(appName);
        AppConfigurationEntry[] entryItems = null;
        if (entries != null) {
            entryItems = entries.toArray(new AppConfigurationEntry[entries.size()]);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getAppConfigurationEntry", entryItems);
        }
        return entryItems;
    }
    
    /**
     * Initialize the configuration.
     * 
     * @return Configuration an instance of Zinc's JAAS configuration
     */
    public static synchronized Configuration initialize() {
        // Synchronized lazy creation keeps concurrent first callers from building two instances.
        if (self == null) {
            self = new JAASConfig();
        }
  	    return self;
    }

    /**
     * {@inheritDoc}
     */
    @Override
  	public void refresh() {   
  	    if (logger.isLoggable(Level.FINER)) {
  	        logger.entering(CLASS_NAME, "refresh");
  	    }
        // Rereads the whole tree, so modules removed from config disappear because the map is
        // rebuilt from scratch.
        createConfig();
  	    if (logger.isLoggable(Level.FINER)) {
  	        logger.exiting(CLASS_NAME, "refresh");
  	    }
  	}
    
    /**
     * Create JAAS configuration 
     */
    @SuppressWarnings("unchecked")
    private void createConfig() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "createConfig");
        }
        
  	    configEntries = new Hashtable<String, List<AppConfigurationEntry>>();
  	    List<String> loginModules = (List<String>)GlobalContext.zlist("/config/security/jaas/loginModules", false);
  	    // Each child name of loginModules becomes one JAAS configuration name, e.g.
  	    // ZeroLoginModule.
  	    for (String jaasConfigName : loginModules) {
  	        // The value under each name is a list of maps, one per index, each holding module,
  	        // controlFlag and optionally options.
  	        List<Map> loginModulesByKey = (List<Map>)GlobalContext.zget("/config/security/jaas/loginModules/" + jaasConfigName);
  	        for (Map loginModuleIter : loginModulesByKey) {
                String module = (String)loginModuleIter.get("module");
                Map<String, String> options = (Map<String, String>)loginModuleIter.get("options");
                // AppConfigurationEntry rejects a null options map, so a missing options node
                // becomes an immutable empty map.
                if (options == null) {
                    options = Collections.emptyMap();
                 }
                String controlFlag = (String)loginModuleIter.get("controlFlag");
                // Matching below is exact and case-sensitive, and anything else, including a
                // missing flag, stays REQUIRED: controlFlag = optional in lower case yields
                // REQUIRED, not OPTIONAL.
                AppConfigurationEntry.LoginModuleControlFlag flag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
                if ("REQUISITE".equals(controlFlag)) {
                    flag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
                } else if ("OPTIONAL".equals(controlFlag)) {
                    flag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
                } else if ("SUFFICIENT".equals(controlFlag)) {
                    flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
                }
                // The constructor throws IllegalArgumentException when module is missing or empty,
                // which aborts the whole rebuild.
                AppConfigurationEntry entry = new AppConfigurationEntry(module, flag, options);
                // Keep every login module configured under the same name
                List<AppConfigurationEntry> entries = configEntries.get(jaasConfigName);
                // The first module seen for a name creates its list and later indexes append to
                // it, so the list keeps the order of the config list.
                if (entries == null) {
                    entries = new ArrayList<AppConfigurationEntry>();
                    configEntries.put(jaasConfigName, entries);
                }
                entries.add(entry);
  	        }
  	    }     	    
        // Because this runs on every rebuild, both construction and refresh make this instance the
        // default returned by Configuration.getConfiguration.
        Configuration.setConfiguration(this);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "createConfig");
        }
  	}
}
