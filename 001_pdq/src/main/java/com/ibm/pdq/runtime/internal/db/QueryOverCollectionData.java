/*
 * Runs SQL whose inputs include in-memory collections, on top of the inherited JdbcData flow.
 * processSql first rejects calls that pass no collection argument. It then lets QOCEscapeLexer
 * rewrite the markers using the actual arguments, and stores the rewritten SQL, the parameter info
 * and the statement type on the descriptor. Each handler-based query, each update path and the
 * connection and ResultSet accessors throw UnsupportedOperationException instead.
 */
package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.statement.Hook;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryOverCollectionData extends JdbcData {
  
  private static final String copyrightNotice = "\u00a9 Copyright Example Vendor 2006, 2007";
  
  public QueryOverCollectionData( Connection connection ) {
    super(connection);
  }
  public QueryOverCollectionData(Connection conn, Hook hookClass){
    super(conn, hookClass);
  }
  public QueryOverCollectionData(Connection conn, Hook hookClass, Map<Object,Object> sqlOverrides){
    super(conn, hookClass, sqlOverrides);
    // Only this constructor sets the logger, which is why processSql guards every trace call.
    setLogger(Log.getLogger());
  }
  
  @Override
  protected String processSql( StatementDescriptorImpl desc, Object... parameters ) {
    // don't support no parameters or with parms but no tuples
    if(parameters == null){
      throw new DataRuntimeException("Query Over Collection queries must use at least 1 parameter that is a Collection type such as List, Iterator or Array.");
    }else{
      boolean found = false;
      for(Object o: parameters){
        if(o != null && (o instanceof Iterable || 
            o instanceof Iterator || 
            o.getClass().isArray() )){
          found = true;
          break;
        }
      }
      if(!found){
        throw new DataRuntimeException("Query Over Collection queries must use at least 1 parameter that is a Collection type such as List, Iterator or Array.");
      }
    }
    
    if(logger_ != null){logger_.sqlOriginal(this, "processSQL", desc.getOriginalSql());}
    
    // A fresh ParameterInfoArray is set before parsing because the lexer is handed the very
    // instance that getMethodInfoArray returns, so each parse starts from an empty list.
    desc.setMethodInfoArray(new ParameterInfoArray());
    // The arguments are handed to the lexer because the rewritten SQL depends on their runtime
    // types, so the same text can produce different SQL from one call to the next.
    QOCEscapeLexer processor = new QOCEscapeLexer(desc.getOriginalSql(), parameters);
    String sql = processor.parseSql(desc.getMethodInfoArray());
    desc.setDynamicSQL(sql);
    // The statement type is only known after parseSql has run, so this step must come last.
    desc.setSqlStatementType(processor.getSqlStatementType());
    return sql;
  }
  
  /**
   * Every query overload shown here that takes a ResultHandler or RowHandler is overridden to
   * throw.
   */
  @Override
  public <T> T query(String original, ResultHandler<T> handler, Object... parameters){
    throw new UnsupportedOperationException("query with user defined handler is not supported in Query Over Collections APIs.");
  }
  
  @Override
  public <T> Iterator<T> queryIterator(String original, RowHandler<T> singleRowFactory, Object... parameters) {
    throw new UnsupportedOperationException("queryIterator with RowHandler is not supported in Query Over Collections APIs.");
  }
  
  @Override
  public <T> T[] queryArray(String sql, RowHandler<T> singleRowFactory, Object... parameters){
    throw new UnsupportedOperationException("queryArray with RowHandler is not supported in Query Over Collections APIs.");
  }
  
  @Override
  public <T> T queryFirst(String sql, RowHandler<T> singleRowFactory, Object... parameters){
    throw new UnsupportedOperationException("queryFirst with RowHandler is not supported in Query Over Collections APIs.");
  }
  
  @Override
  public <T> List<T> queryList(String original, RowHandler<T> singleRowFactory, Object... parameters) {
    throw new UnsupportedOperationException("queryList with RowHandler is not supported in Query Over Collections APIs.");
  }
  /**
   * Writes are refused: both update overloads and the batch path updateMany_ throw.
   */
  @Override
  public int update( String original, Object... parameters ) {
    throw new UnsupportedOperationException("update is not supported for query over collections.");
  }
  @Override
  public <T> T update( String sql, Class<T> tClass, String[] names, Object... parameters ) {
    throw new UnsupportedOperationException("update is not supported for query over collections.");
  }
  @Override
  protected <T> int[] updateMany_( String sql,StatementDescriptorImpl stmtDesc, Iterator<T> rowIterator, T[] rowArray ) {
    throw new UnsupportedOperationException("updateMany is not supported for query over collections.");
  }

  /**
   * No connection is handed out or accepted through this object.
   */
  @Override
  public Connection getConnection() {
    throw new UnsupportedOperationException("getConnection is not supported for query over collections.");
  }

  /**
   * Access to a raw ResultSet is refused as well.
   */
  @Override
  public ResultSet queryResults(String sql, Object... parameters) {
    throw new UnsupportedOperationException("queryResults is not supported for query over collections.");
  }
  
  @Override
  public void setConnection(Connection conn) {
    throw new UnsupportedOperationException("setConnection is not supported for query over collections.");
  }
}
