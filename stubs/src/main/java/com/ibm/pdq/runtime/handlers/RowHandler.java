// Stand-in for the data-access runtime's row callback (that runtime cannot be had): turns the current row into a T.
package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowHandler<T> {
    T handle(ResultSet resultSet, T object) throws SQLException;
}
