/*
 * Turns each result row into a Map<String, Object> by plugging a MapRowHandler into the
 * key-and-row loop inherited from KeyedResultSetHandler, which stores each row under its key
 * column value.
 */
package zero.data.handler;

import com.ibm.pdq.runtime.data.handlers.MapRowHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapKeyedResultHandler extends KeyedResultSetHandler<Map<String, Object>> {
    private static String CLASS_NAME = MapKeyedResultHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    public MapKeyedResultHandler(String keyColumnName) {
        super(keyColumnName);
        // The raw cast lets a MapRowHandler fill the generic rowFactory field; both constructors
        // set it because makeRow relies on it being non-null.
        this.rowFactory = (RowHandler) new MapRowHandler();
    }

    public MapKeyedResultHandler(int keyColumnIndex) {
        super(keyColumnIndex);
        this.rowFactory = (RowHandler) new MapRowHandler();
    }

    @Override
    protected Map<String,Object> makeRow(ResultSet rs) throws SQLException {
        final String METHOD_NAME = "makeRow";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, rs);
        }

        // The row handler gets null as its second argument and converts whatever row the result
        // set currently points at, so the position reached by the inherited handle loop decides
        // which row is returned.
        Map<String, Object> result = rowFactory.handle(rs, null);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }
}
