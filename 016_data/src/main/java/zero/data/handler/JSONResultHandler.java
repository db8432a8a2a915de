package zero.data.handler;

import com.ibm.pdq.runtime.handlers.ResultHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class JSONResultHandler.
 */
public class JSONResultHandler implements ResultHandler<List<Map<String,Object>>> {

    /** The Constant CLASS_NAME. */
    private static String CLASS_NAME = JSONResultHandler.class.getCanonicalName();
    
    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.data.messages");

    /**
     * Make a new List from the given ResultSet.
     *
     * @param resultSet the ResultSet to read all rows from.
     *
     * @return A new List with one map per row
     */
    public List<Map<String,Object>> handle(final ResultSet resultSet) {

        // Reads every row into a list of maps and then closes the owning Statement, so the caller
        // must not use the ResultSet afterwards.
        final String METHOD_NAME = "handle";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,resultSet);

        final List<Map<String,Object>> array = new ArrayList<Map<String,Object>>();

        try {
            // Populate the array
            while (resultSet.next()) array.add(new JSONObjectRowHandler().handle(resultSet,null));
        } catch (SQLException e) {
            // SQLException is wrapped unchecked because handle cannot declare it.
            throw new RuntimeException(e);
        } finally {
            try {
                // The statement is closed even on failure, and any error from closing is ignored
                // so that it cannot hide the original exception.
                if (resultSet != null) resultSet.getStatement().close();
            } catch (SQLException e) {
            }
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,array);
        return array;
    }

}
