// Stand-in for the data-access runtime's result callback (that runtime cannot be had): turns a whole result set into a T.
package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;

public interface ResultHandler<T> {
    T handle(ResultSet resultSet);
}
