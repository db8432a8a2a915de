// Stand-in for the data-access runtime's factory (that runtime cannot be had): a Data over one JDBC connection.
package com.ibm.pdq.runtime.factory;

import java.sql.Connection;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.internal.db.JdbcData;

public class DataFactory {
    public static Data getData(Connection connection) {
        return new JdbcData(connection);
    }
}
