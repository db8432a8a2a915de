package zero.data.handler;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects every row of a result set into a map keyed by one column's value. Subclasses decide
 * what each row becomes.
 */
public abstract class KeyedResultSetHandler<T> implements ResultHandler<Map<Object, T>> {
    private static String CLASS_NAME = KeyedResultSetHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    //Represents the column within the record set.  Either the NAME or the INDEX will be populated.
    protected String keyColumnName;
    //Represents the column within the record set.  Defaults to the first column.
    protected int keyColumnIndex = 1;

    //May be used by subclasses as place to hand off the row handling.  Not required.
    protected RowHandler<T> rowFactory;

    public KeyedResultSetHandler(String keyColumnName) {
        this.keyColumnName = keyColumnName;
    }

    public KeyedResultSetHandler(int keyColumnIndex) {
        this.keyColumnIndex = keyColumnIndex;
    }

    public Map<Object, T> handle(ResultSet resultSet) {
        final String METHOD_NAME = "handle";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
        }

        Map<Object, T> results = new HashMap<Object, T>();
        try {
            while (resultSet.next()) {
                // The key is read before the row, so both use the same cursor position. A repeated
                // key replaces the earlier entry, so the map keeps the last row for each key
                // value.
                results.put(makeKey(resultSet), makeRow(resultSet));
            }
        } catch (SQLException e) {
            // SQL errors are wrapped unchecked because handle declares no checked exceptions.
            throw new DataRuntimeException(e);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, results);
        }

        return results;
    }

    protected Object makeKey(ResultSet rs) throws SQLException {
        final String METHOD_NAME = "makeKey";
        logger.entering(CLASS_NAME, METHOD_NAME);

        Object result = null;
        // A name given to the first constructor wins. Otherwise the index is used, which is 1
        // unless the second constructor set it.
        if (keyColumnName != null) {
            result = rs.getObject(keyColumnName);
        } else {          //Also handles: == null
            result = rs.getObject(keyColumnIndex);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

    protected abstract T makeRow(ResultSet rs) throws SQLException;
}
