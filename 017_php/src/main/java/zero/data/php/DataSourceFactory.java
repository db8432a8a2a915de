package zero.data.php;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.data.factory.GlobalContextManagerResolver;

/**
 * Data sources from PHP: the type is the DataSource class (or "derby" for Derby embedded), the
 * settings its bean properties, as in /config/db/&lt;key&gt;.
 */
class DataSourceFactory {
    private static final Logger logger = Logger.getLogger(DataSourceFactory.class.getName());

    static DataSource newDataSource(String type, Map params) {
        Map<String, Object> config = new HashMap<String, Object>();
        if (params != null) {
            // The parameters are copied so that adding "class" leaves the caller's map unchanged.
            config.putAll(params);
        }
        // "class" always overrides any class given in the parameters.
        config.put("class", "derby".equalsIgnoreCase(type) ? "org.apache.derby.jdbc.EmbeddedDataSource" : type);
        try {
            return GlobalContextManagerResolver.getDatasource(config);
        } catch (RuntimeException e) {
            // A failure is logged at FINE with the type as the message, and null is returned, so
            // callers must check for null.
            logger.log(Level.FINE, type, e);
            return null;
        }
    }
}
