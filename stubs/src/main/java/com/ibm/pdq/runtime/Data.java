// Stand-in for the data-access runtime's query interface (that runtime cannot be had); JdbcData implements it over JDBC.
package com.ibm.pdq.runtime;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

public interface Data {
    <T> T query(String sql, ResultHandler<T> handler, Object... parameters);

    Map<String, Object>[] queryArray(String sql, Object... parameters);

    <T> T[] queryArray(String sql, Class<T> returnClass, Object... parameters);

    <T> T[] queryArray(String sql, RowHandler<T> handler, Object... parameters);

    Map<String, Object> queryFirst(String sql, Object... parameters);

    <T> T queryFirst(String sql, Class<T> returnClass, Object... parameters);

    <T> T queryFirst(String sql, RowHandler<T> handler, Object... parameters);

    Iterator<Map<String, Object>> queryIterator(String sql, Object... parameters);

    <T> Iterator<T> queryIterator(String sql, Class<T> returnClass, Object... parameters);

    <T> Iterator<T> queryIterator(String sql, RowHandler<T> handler, Object... parameters);

    List<Map<String, Object>> queryList(String sql, Object... parameters);

    <T> List<T> queryList(String sql, Class<T> returnClass, Object... parameters);

    <T> List<T> queryList(String sql, RowHandler<T> handler, Object... parameters);

    ResultSet queryResults(String sql, Object... parameters);

    int update(String sql, Object... parameters);

    <T> T update(String sql, Class<T> returnClass, String[] columnNames, Object... parameters);

    <T> int[] updateMany(String sql, Iterable<T> parameters);

    <T> int[] updateMany(String sql, Iterator<T> parameters);

    <T> int[] updateMany(String sql, T[] parameters);
}
