package zero.data.handler;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class JSONObjectRowHandler.
 */
public class JSONObjectRowHandler implements RowHandler<Map<String,Object>> {

    /** The Constant CLASS_NAME. */
    private static String CLASS_NAME = JSONObjectRowHandler.class.getCanonicalName();
    
    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.data.messages");

    /**
     * Puts each column of the current row into the map, keyed by the lower-cased column name.
     */
    public Map<String,Object> handle(final ResultSet resultSet, Map<String,Object> obj) throws SQLException {

        // Puts each column of the current row into the map. When obj is given, its entries are
        // kept and any matching keys are overwritten.
        final String METHOD_NAME = "handle";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {resultSet, obj});

        if (obj == null) obj = new HashMap<String,Object>();
        final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
        final int numColumns = resultSetMetaData.getColumnCount();
        // JDBC columns are 1-based, so the loop runs from 1 to numColumns inclusive.
        for (int i = 1; i <= numColumns; i++) {
            final String columnName = resultSetMetaData.getColumnName(i);
            final Object columnValue = resultSet.getObject(i);
            // Names are lower-cased, so two columns that differ only in case collapse into one
            // key, and the later column wins.
            obj.put(columnName.toLowerCase(),extractAcceptableJSONPrimitive(columnValue));
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,obj);
        return obj;
    }

    /**
     * Returns a value that can be put into a JSON object.
     * SQL timestamps, dates and times are converted to their time in milliseconds;
     * all other values are returned unchanged.
     *
     * @param value sql return value - could be a number, string, or date object
     * @return an object that JSONObject.put will accept
     */
    private Object extractAcceptableJSONPrimitive(Object value) {

        final String METHOD_NAME = "extractAcceptableJSONPrimitive";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,value);

        // Timestamp is tested first because it extends java.util.Date. For example, a Timestamp
        // becomes the Long epoch milliseconds returned by getTime. Null and all other values pass
        // through unchanged.
        if (value instanceof java.sql.Timestamp)
            value = ((java.sql.Timestamp)value).getTime();
        else if (value instanceof java.sql.Date)
            value = ((java.sql.Date)value).getTime();
        else if (value instanceof java.sql.Time)
            value = ((java.sql.Time)value).getTime();

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,value);
        return value;
    }
}
