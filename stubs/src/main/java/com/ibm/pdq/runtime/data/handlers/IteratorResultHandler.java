// Stand-in for the data-access runtime's handler (that runtime cannot be had): a result set as a ResultIterator.
package com.ibm.pdq.runtime.data.handlers;

import java.sql.ResultSet;

import com.ibm.pdq.runtime.ResultIterator;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

public class IteratorResultHandler<T> implements ResultHandler<ResultIterator<T>> {
    protected RowHandler<T> singleRowHandler_;

    public IteratorResultHandler(RowHandler<T> singleRowHandler) {
        singleRowHandler_ = singleRowHandler;
    }

    public ResultIterator<T> handle(ResultSet resultSet) {
        return new BaseResultIterator<T>(resultSet, singleRowHandler_);
    }
}
