package zero.data.handler;

import com.ibm.pdq.runtime.data.handlers.BaseResultIterator;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.data.utils.Messages;

/**
 * Iterator over rows start through end inclusive. The cursor is moved to start while the object is
 * constructed.
 */
public class PagingResultIterator<T> extends BaseResultIterator<T> {
    private static String CLASS_NAME = PagingResultIterator.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");

    private int start;
    private int end; //inclusive, -1 means no limit
    private int current;


    /**
     * Allows the <code>start</code> and <code>end</code> rows of a result set to be specified indicating
     * which rows should make up the page of rows to be retrieved. If <code>end</code> is -1, no limit is
     * placed on the number of rows returned.
     */
    public PagingResultIterator(ResultSet resultSet, RowHandler<T> singleRowHandler, int start, int end) {
        super(resultSet, singleRowHandler);
        final String METHOD_NAME = "PagingResultIterator";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME,
                            new Object[] {resultSet, singleRowHandler, start, end});
        }
        // For forward-only sets, current counts rows already advanced, so -1 means none read yet.
        current  = -1;
        isOpen_ = true;
        this.start = start;
        this.end = end;
        int resultSetType;
        try {
            resultSetType = resultSet.getType();
        } catch ( SQLException se ) {
            throw new DataRuntimeException(Messages.__("RESULT_TYPE_ERROR"),  se );
        }

        // forward-only result sets are advanced row by row, others jump with absolute()
        try {
            if ( resultSetType == ResultSet.TYPE_FORWARD_ONLY ) {
                fakeAbsoluteAndJumpToStartRow();
                // If start lies beyond end, the page is empty and the iterator is closed at once.
                if ((end != -1) && (current > end)) {
                    close();
                }
                // The cursor already sits on the first row of the page. This stops the base class
                // from advancing again before that row is read.
                nextCalled_ = true;
            } else if ( resultSet_.absolute(start + 1) ) {
                current = start;
                if ((end != -1) && (current > end)) {
                    close();
                }
                nextCalled_ = true;
                hasNext_ = true;
            } else {
                // absolute() found no row at start, so the iterator yields nothing.
                nextCalled_ = hasNext_ = false;
            }
        } catch ( SQLException e ) {
            // Marks the iterator exhausted before closing, so any later hasNext call returns
            // false.
            hasNext_  = false;
            nextCalled_ = true;
            close();
            throw new DataRuntimeException(Messages.__("START_ROW_ERROR"), e );
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, this);
        }
    }

    /**
     * Invoke this method to retrieve whether more rows are available in the result set being retrieved.
     */
    @Override
    public boolean hasNext() {
        final String METHOD_NAME = "hasNext";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // Lets the base class advance when needed. That runs doNext and updates current before the
        // end bound is checked here.
        super.hasNext();
        boolean result = false;

        // past the last row of the page
        if ((end != -1) && (current > end)) {
            close();
            result = false;
        } else {
           result = hasNext_;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }

        return result;
    }

    // used to keep track of current row for absolute comparison.
    @Override
    protected void doNext() throws SQLException {
        final String METHOD_NAME = "doNext";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // The counter rises with every advance, so current stays comparable with end.
        current++;
        super.doNext();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

    // called on type forward_only,
    private void fakeAbsoluteAndJumpToStartRow() throws SQLException{
        final String METHOD_NAME = "fakeAbsoluteAndJumpToStartRow";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // hasNext_ is set on each step, so it ends false when the rows run out before start is
        // reached.
        while (hasNext_ = resultSet_.next()) {
            current++;
            if ( current >= start) {return;}
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }
}
