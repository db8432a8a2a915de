// Stand-in for the data-access runtime's iterator (that runtime cannot be had): reads one row per next() through a RowHandler.
package com.ibm.pdq.runtime.data.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;

import com.ibm.pdq.runtime.ResultIterator;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

public class BaseResultIterator<T> implements ResultIterator<T> {
    protected ResultSet resultSet_;
    protected RowHandler<T> rowHandler_;
    /** the cursor is on a row that next() has not handed out yet (when hasNext_) */
    protected boolean nextCalled_;
    protected boolean hasNext_;
    protected boolean isOpen_;

    public BaseResultIterator(ResultSet resultSet, RowHandler<T> rowHandler) {
        resultSet_ = resultSet;
        rowHandler_ = rowHandler;
        isOpen_ = true;
    }

    public boolean hasNext() {
        if (!isOpen_) {
            return false;
        }
        if (!nextCalled_) {
            try {
                doNext();
            } catch (SQLException e) {
                close();
                throw new DataRuntimeException(e);
            }
            nextCalled_ = true;
        }
        if (!hasNext_) {
            close();
        }
        return hasNext_;
    }

    protected void doNext() throws SQLException {
        hasNext_ = resultSet_.next();
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        nextCalled_ = false;
        try {
            return rowHandler_.handle(resultSet_, null);
        } catch (SQLException e) {
            close();
            throw new DataRuntimeException(e);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        if (!isOpen_) {
            return;
        }
        isOpen_ = false;
        hasNext_ = false;
        try {
            Statement statement = resultSet_.getStatement();
            resultSet_.close();
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw new DataRuntimeException(e);
        }
    }
}
