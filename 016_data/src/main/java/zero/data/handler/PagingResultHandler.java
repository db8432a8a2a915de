package zero.data.handler;

import com.ibm.pdq.runtime.ResultIterator;
import com.ibm.pdq.runtime.data.handlers.IteratorResultHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.data.utils.Messages;

/**
 * Returns an iterator limited to one page of rows, given the index of the first row and the number
 * of rows.
 */
public class PagingResultHandler<T> extends IteratorResultHandler<T> {

    private static String CLASS_NAME = PagingResultHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    private int start;
    private int end; //inclusive, -1 means no limit

    public PagingResultHandler(int start, int count, RowHandler<T> handler) {
        super(handler);
        final String METHOD_NAME = "PagingResultHandler";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{start, count, handler});
        }
        setAbsoluteStartAndEndFromPageNumber(start, count);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    /**
     * Computes the first and last row of the page from the index of the first row and the number of rows.
     * A <code>DataRuntimeException</code> is thrown if the index is negative or the number of rows is less
     * than -1.
     */
    private void setAbsoluteStartAndEndFromPageNumber(int pageNum, int pageSize) {
        final String METHOD_NAME = "setAbsoluteStartAndEndFromPageNumber";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { pageNum, pageSize });
        }

        //end and pageSize of -1 means all records
        if ( pageNum < 0 || pageSize < -1 ) { throw new DataRuntimeException(Messages.__("RANGE_ERROR")); }
        // pageNum is used as the absolute index of the first row, not as a page number.
        this.start = pageNum;
        if ( pageSize == -1 ) {
            end = -1;
        } else {
            // Example: start 10 and pageSize 5 give end 14, so rows 10 to 14 inclusive. If start +
            // pageSize - 1 passes Integer.MAX_VALUE, end wraps negative and the following check
            // replaces it with Integer.MAX_VALUE.
            end = this.start + (pageSize - 1);
        }

        // integer overflow in above statement, just read forever
        if ( end < -1 ) { end = Integer.MAX_VALUE; }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    @Override
    public ResultIterator<T> handle(ResultSet resultSet) {
        final String METHOD_NAME = "handle";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, resultSet);
        }
        ResultIterator<T> result = null;
        // start and end are passed unchanged; the iterator does all cursor positioning.
        result = new PagingResultIterator<T>(resultSet, singleRowHandler_, start, end);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }
}
