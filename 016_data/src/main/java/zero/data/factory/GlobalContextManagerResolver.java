/*
 * Builds javax.sql.DataSource objects from configuration maps and caches them by configuration
 * path. getDataSourceByKey turns a db key into a path under CONFIG_ROOT and returns the cached
 * instance for that path if there is one. Otherwise it reads the map from GlobalContext and passes
 * it to getDatasource, which instantiates the class named by the "class" entry and applies every
 * map entry as a bean property. The static cache is shared by all callers and is guarded by
 * synchronizing on it.
 */
package zero.data.factory;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.data.utils.BeanUtils;
import zero.data.utils.Messages;

/**
 * The Class GlobalContextManagerResolver.
 */
public class GlobalContextManagerResolver {

    /** The Constant CLASS_NAME. */
    private static String CLASS_NAME = GlobalContextManagerResolver.class.getCanonicalName();
    
    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.data.messages");
    
    /** The ds cache. */
    private static final HashMap<String,DataSource> dsCache = new HashMap<String,DataSource>(1);

    /**
     * The key "orders" gives "/config/db/orders", which is both the GlobalContext lookup path and
     * the cache key.
     */
    public static final String CONFIG_ROOT = "/config/db/";

    /**
     * Gets the datasource.
     *
     * @param config the config
     * @return the datasource
     */
    public static DataSource getDatasource(Map<String, ?> config) {

        final String METHOD_NAME = "getDatasource";
        logger.entering(CLASS_NAME, METHOD_NAME);

        // Without a "class" entry the name is null, so the instantiation below fails and surfaces
        // as DataRuntimeException.
        String dataSourceClass = (String)config.get("class");
        LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"MANAGER_CONFIG", new Object[] {dataSourceClass});

        // Create the datasource
        DataSource dataSource = null;
        try {
            // The named class needs an accessible no-argument constructor.
            dataSource = (DataSource) Class.forName(dataSourceClass).newInstance();
        } catch (Exception e) {
            throw new DataRuntimeException(e);
        }

        // Every entry, including "class", is handed to BeanUtils.setValue on the new instance.
        for (Map.Entry<String, ?> entry : config.entrySet()) {
            final String key = entry.getKey();

            Object value = entry.getValue();

            // The password must be a String and is XOR-decoded before it is set; both log calls
            // print it masked.
            if ("password".equals(key)) {
                if(String.class.isAssignableFrom(value.getClass())) {
                    LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"ENCODED_PARAMETER_SET", new Object[] {key, "********"});
                    value = XOREncoder.decode( (String)value );
                } else {
                    throw new DataRuntimeException(Messages.__("PASSWORD_STRING"));
                }
            }

            BeanUtils.setValue(dataSource,key,value);
            LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"PARAMETER_SET", new Object[] {key, "password".equals(key) ? "********" : value});

        }

    	if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,dataSource);
        return dataSource;
    }

    /**
     * Gets the data source by key.
     *
     * @param dbKey the db key
     * @return the data source by key
     */
    public static DataSource getDataSourceByKey(String dbKey) {

        final String METHOD_NAME = "getDataSourceByKey";
        logger.entering(CLASS_NAME, METHOD_NAME);

        // A null key is rejected and logged at SEVERE before any path is built.
        if (dbKey == null) {
            final DataRuntimeException e = new DataRuntimeException(Messages.__("DBKEY_NULL"));
            LogHelper.log(logger,Level.SEVERE,CLASS_NAME,METHOD_NAME,e.getMessage());
            throw e;
        }

        // Format path
        StringBuilder globalContextConfigPath = new StringBuilder(GlobalContextManagerResolver.CONFIG_ROOT);
        globalContextConfigPath.append(dbKey);

        LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"DATASOURCE_CONFIG_PATH", new Object[] {globalContextConfigPath.toString()});

		// Locate the datasource config
		DataSource dataSource = null;
        // Lookup, creation and insertion share one lock, so concurrent callers for the same path
        // get a single instance; creation for different keys is serialized too.
        synchronized(dsCache) {
            dataSource = dsCache.get(globalContextConfigPath.toString());
            if (null != dataSource) {
                LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"CACHED_DATASOURCE");
            } else {
                Map<String,?> config = (Map<String,?>)GlobalContext.zget(globalContextConfigPath.toString(), null);
                // A missing configuration throws before anything is cached, so a later call looks
                // it up again.
                if (null == config) {
                    throw new DataRuntimeException(Messages.___2("MANAGER_CONFIG_ERROR", globalContextConfigPath.toString()));
                }

                dataSource = GlobalContextManagerResolver.getDatasource(config);
                // The cache is filled only after getDatasource has succeeded, so a failed build
                // leaves no entry.
                dsCache.put(globalContextConfigPath.toString(), dataSource);
            }
        }

    	if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,dataSource);
		return dataSource;

	}

}
