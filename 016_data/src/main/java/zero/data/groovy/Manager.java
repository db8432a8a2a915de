package zero.data.groovy;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import groovy.lang.Closure;
import groovy.lang.GString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.logging.LogHelper;
import zero.data.LocalTransaction;
import zero.data.factory.GlobalContextManagerResolver;
import zero.data.utils.Messages;

/**
 * Groovy-facing wrapper around zero.data.Manager. It adds GString support, where the embedded
 * values become bound parameters instead of text spliced into the SQL. It also accepts
 * java.util.List parameters and logs entry and exit at FINER. All database work is delegated to
 * the wrapped manager.
 */
public class Manager {

	private static String CLASS_NAME = Manager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.data.messages");
	
    /**
     * The backing manager is set once in a constructor, and every call delegates to it. Connection
     * and transaction state therefore live there, not in this class.
     */
    private zero.data.Manager manager;

    /**
     * Constructs a new manager with the given connection
     * @param connection existing database connection to use
     */
    public Manager(Connection connection) {
        this.manager = new zero.data.Manager(connection);
    }

    /**
     * Constructs a new manager with the given data source
     * @param datasource existing data source to use
     */
    public Manager(DataSource datasource) {
        this.manager = new zero.data.Manager(datasource);
    }

    /**
     * Retrieves the wrapped (backing) manager object
     * @return the wrapped (backing) manager object
     */
    public zero.data.Manager getBackingManager() {
        final String METHOD_NAME = "getBackingManager";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	try {
            return this.manager;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, this.manager);
    	}
    }

    /**
     * Creates a new manager for the data source registered under the given key
     * @param dbKey the data source key to look up
     * @return the new manager
     * @throws DataRuntimeException if the key is null or the manager cannot be created
     */
    public static Manager create(String dbKey) {
        final String METHOD_NAME = "create";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
        if (dbKey == null) {
            throw new DataRuntimeException(Messages.__("DBKEY_NULL"));
        }
        Manager manager = null;
        try {
            DataSource ds = GlobalContextManagerResolver.getDataSourceByKey(dbKey);
            manager = new Manager(ds);
        } catch (DataRuntimeException ex) {
            throw new DataRuntimeException(Messages.__("MANAGER_CREATE_FAILED"), ex);
        }
        // There is no exit log when an exception is thrown, because this call sits after the try
        // rather than in a finally.
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, manager);
        return manager;
    }

    /**
     * Retrieves the connection from the backing manager
     * @return connection
     */
    public Connection retrieveConnection() {
        final String METHOD_NAME = "retrieveConnection";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	// The result is fetched before the try, so an exception from the backing manager skips the
    	// exit log. The finally only records the value actually returned. The same pattern is used
    	// by the methods below.
    	Connection result = this.manager.retrieveConnection();
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Closes the connection of the backing manager
     */
    public void closeConnection() {
        final String METHOD_NAME = "closeConnection";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	this.manager.closeConnection();
    	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Indicates whether manager is involved in a transaction
     * @return true if in a transaction
     */
    public boolean isInTransaction() {
        final String METHOD_NAME = "isInTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	boolean result = this.manager.isInTransaction();
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Retrieves the current transaction isolation level.
     *
     * @return the isolation level of the current transaction
     */
    public int getTransactionIsolation() {
        final String METHOD_NAME = "getTransactionIsolation";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	int result = this.manager.getTransactionIsolation();
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Changes the transaction isolation level.
     *
     * @param level new isolation level
     */
    public void setTransactionIsolation(int level) {
        final String METHOD_NAME = "setTransactionIsolation";
        if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, level);
        this.manager.setTransactionIsolation(level);
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    
    /**
     * Executes the closure inside a transaction of the backing manager.
     *
     * @param closure code to execute
     */
    public void inTransaction(final Closure closure) throws Exception {
        final String METHOD_NAME = "inTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, closure);
        this.manager.inTransaction(new LocalTransactionClosure(closure));
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }
    
    public void inTransaction( LocalTransaction tx) throws Exception {
        final String METHOD_NAME = "inTransaction";
        if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, tx);
        this.manager.inTransaction(tx);
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    public void inTransaction(Integer isolationLevel, LocalTransaction tx) throws Exception {
        final String METHOD_NAME = "inTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{isolationLevel,tx});
        this.manager.inTransaction(isolationLevel, tx);
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Executes the closure inside a transaction of the backing manager
     * with the given isolation level.
     *
     * @param isolationLevel isolation level for the transaction
     * @param closure  code to execute
     */
    public void inTransaction(final int isolationLevel, final Closure closure) throws Exception {
        final String METHOD_NAME = "inTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{isolationLevel,closure});
        // The int is boxed explicitly so the call binds to the backing manager's Integer-level
        // overload.
        this.manager.inTransaction(Integer.valueOf(isolationLevel), new LocalTransactionClosure(closure));
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }


    /**
     * Rolls back the current transaction.
     */
    public void rollbackTransaction() {
        final String METHOD_NAME = "rollbackTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
        this.manager.rollbackTransaction();
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Begins a transaction with the given transaction isolation level.
     *
     * @param isolationLevel isolation level for the transaction
     */
    public void beginTransaction(int isolationLevel) {
        final String METHOD_NAME = "beginTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, isolationLevel);
    	// The int is boxed to pick the Integer overload of beginTransaction. The no-argument form
    	// below leaves the level to the backing manager.
    	this.manager.beginTransaction(Integer.valueOf(isolationLevel));
    	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Begins a transaction.
     */
    public void beginTransaction() {
        final String METHOD_NAME = "beginTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	this.manager.beginTransaction();
    	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Commits the current transaction.
     */
    public void commitTransaction()
    {
        final String METHOD_NAME = "commitTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
    	this.manager.commitTransaction();
    	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Ends the current transaction.
     */
    public void endTransaction()
    {
        final String METHOD_NAME = "endTransaction";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME);
        this.manager.endTransaction();
        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Executes the given SQL query with the given parameters, calling
     * <code>closure</code> for each row of the result (a Map).
     *
     * @param gsql      the SQL query statement to execute
     * @param params    the parameters for the query
     * @param closure   called for each row with a Map
     */
    public void eachRow(String gsql, List<Map<String, Object>> params, groovy.lang.Closure closure) {
        final String METHOD_NAME = "eachRow";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, params, closure});

        // The whole result is read into a list before the closure runs. The closure is called once
        // per row, in list order, after the query has finished, and an exception from the closure
        // stops the remaining rows.
        List<Map<String, Object>> results = this.manager.queryList(gsql, params.toArray());
        Iterator<Map<String, Object>> iterator = results.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            closure.call(row);
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Executes the given SQL query, calling <code>closure</code> for each row
     * of the result (a Map).
     *
     * @param gsql      the SQL query statement to execute
     * @param closure   called for each row with a Map
     */
    public void eachRow(String gsql, groovy.lang.Closure closure) {
        final String METHOD_NAME = "eachRow";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, closure});

        List<Map<String, Object>> results = this.manager.queryList(gsql);
        Iterator<Map<String, Object>> iterator = results.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            closure.call(row);
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * calls <code>closure</code> for each row of the result (a Map).
     *
     * @param gsql      a GString query statement to execute
     * @param closure   called for each row with a Map
     */
    public void eachRow(GString gsql, Closure closure) {
        final String METHOD_NAME = "eachRow";
    	// Only the GString's hash code is logged, not its text. This keeps the embedded values out
    	// of the FINER entry log. Other GString methods log the literal "GString" for the same
    	// reason.
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql.hashCode(), closure});

        // The values are read once and used both to rebuild the statement and to build the bind
        // list. Both steps see the same snapshot even if the GString's values could change.
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        // Flattening must come after extractParameters, which needs each Iterable unflattened to
        // count its placeholders.
        parameters = this.expandParameters((Object[])parameters);
        List<Map<String, Object>> results = this.manager.queryList(statement, parameters);
        Iterator<Map<String, Object>> iterator = results.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            closure.call(row);
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME);
    }

    /**
     * Executes the given SQL query with the given parameters and returns the
     * result produced by the handler.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts the result set
     * @param params    list of parameters corresponding to <code>?</code>
     * placeholders in the query
     * @return the result returned by the handler
     */
     @SuppressWarnings("unchecked")
	public <T> T query(String gsql, ResultHandler<T> handler, List<Object> params) {
        final String METHOD_NAME = "query";
   	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler, params});
        T result = (T) this.manager.query(gsql, handler, this.toArray(params));
        try {
        	return result;
        } finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
    }
     
    /**
     * Executes the given SQL query without parameters and returns the result
     * produced by the handler.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts the result set
     * @return the result returned by the handler
     */
     @SuppressWarnings("unchecked")
	public <T> T query(String gsql, ResultHandler<T> handler) {
        final String METHOD_NAME = "query";
       	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler});
       	// With no parameters, toArray(null) gives an empty array, so the backing manager always
       	// gets a non-null parameter array.
       	T result =  (T) this.manager.query(gsql, handler, this.toArray(null));
        try {
        	return result;
        } finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
    }


    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the result produced by the handler.
     *
     * @param gsql      a GString query statement to execute
     * @param handler   handler that converts the result set
     * @return the result returned by the handler
     */
     @SuppressWarnings("unchecked")
	public <T> T query(GString gsql, ResultHandler<T> handler) {
        final String METHOD_NAME = "query";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql.hashCode(), handler});
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        T result = (T) this.manager.query(statement, handler, parameters);
        try {
        	return result;
        } finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
    }

    /**
     * Executes the given SQL query without parameters and returns the rows
     * as an array of maps.
     *
     * @param gsql      the SQL query statement to execute
     * @return the rows as an array of maps
     */
    public Map<String,Object>[] queryArray(String gsql) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, gsql);
        // The cast to List<Object> picks the List overload of toArray for the null literal.
        Map<String,Object>[] result = this.manager.queryArray(gsql,this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the rows as an array of maps.
     *
     * @param gsql      a GString query statement to execute
     * @return the rows as an array of maps
     */
    public Map<String,Object>[] queryArray(GString gsql) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Map<String,Object>[] result = this.manager.queryArray(statement, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns the
     * rows as an array of maps.
     *
     * @param gsql      the SQL query statement to execute
     * @param parameters    the parameters for the query
     * @return the rows as an array of maps
     */
    public Map<String,Object>[] queryArray(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});
        Map<String,Object>[] result = this.manager.queryArray(gsql,this.toArray(parameters));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters and returns the rows
     * as an array of beans of the given type.
     *
     * @param gsql      the SQL query statement to execute
     * @param ofType    the bean class of the rows
     * @return the rows as an array of beans
     */
    public <T> T[] queryArray(String gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType});
        T[] result = this.manager.queryArray(gsql, ofType, this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the rows as an array of beans of the given type.
     *
     * @param gsql      a GString query statement to execute
     * @param ofType    the bean class of the rows
     * @return the rows as an array of beans
     */
    @SuppressWarnings("unchecked")
	public <T> T[] queryArray(GString gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        T[] result = (T[]) this.manager.queryArray(statement, ofType, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns the
     * rows as an array of beans of the given type.
     *
     * @param gsql      the SQL query statement to execute
     * @param ofType    the bean class of the rows
     * @param parameters    the parameters for the query
     * @return the rows as an array of beans
     */
    @SuppressWarnings("unchecked")
	public <T> T[] queryArray(String gsql, Class<T> ofType, List<Object> parameters) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType, parameters});
        T[] result = (T[]) this.manager.queryArray(gsql, ofType, this.toArray(parameters));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters and returns the rows
     * converted by the row handler as an array.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts each row
     * @return the converted rows as an array
     */
    @SuppressWarnings("unchecked")
	public <T> T[] queryArray(String gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler});
        T[] result = (T[]) this.manager.queryArray(gsql, handler, this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the rows converted by the row handler as an array.
     *
     * @param gsql      a GString query statement to execute
     * @param handler   handler that converts each row
     * @return the converted rows as an array
     */
    @SuppressWarnings("unchecked")
	public <T> T[] queryArray(GString gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        T[] result = (T[]) this.manager.queryArray(statement, handler, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }
    
    /**
     * Executes the given SQL query with the given parameters and returns the
     * rows converted by the row handler as an array.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts each row
     * @param parameters    the parameters for the query
     * @return the converted rows as an array
     */
    @SuppressWarnings("unchecked")
	public <T> T[] queryArray(String gsql, RowHandler<T> handler, List<Object> parameters) {
        final String METHOD_NAME = "queryArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler, parameters});
        T[] result = (T[]) this.manager.queryArray(gsql, handler, this.toArray(parameters));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }


    /**
     * Executes the given SQL query with the given parameters and returns the
     * first row as a Map.
     *
     * @param gsql      the SQL query statement to execute
     * @param parameters    the parameters for the query
     * @return the first row as a Map
     */
    public Map<String, Object> queryFirst(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});
    	// Unlike the other query methods, this overload returns directly, so no exit log is
    	// written for it.
    	return this.manager.queryFirst(gsql, this.toArray(parameters));
    }

    /**
     * Executes the given SQL query without parameters and returns the first
     * row as a Map.
     *
     * @param gsql      the SQL query statement to execute
     * @return the first row as a Map
     */
    public Map<String, Object> queryFirst(String gsql) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, gsql);
        Map<String, Object> result = this.manager.queryFirst(gsql, this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the first row as a Map.
     *
     * @param gsql      a GString query statement to execute
     * @return the first row as a Map
     */
    public Map<String, Object> queryFirst(GString gsql) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Map<String, Object> result = this.manager.queryFirst(statement, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns the
     * first row as a bean of the given type.
     *
     * @param gsql      the SQL query statement to execute
     * @param ofType    the bean class of the row
     * @param parameters    the parameters for the query
     * @return the first row as a bean
     */
    public <T> T queryFirst(String gsql, Class<T> ofType, List<Object> parameters) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType, parameters});
        T result = this.manager.queryFirst(gsql, ofType, this.toArray(parameters));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters and returns the first
     * row as a bean of the given type.
     *
     * @param gsql      the SQL query statement to execute
     * @param ofType    the bean class of the row
     * @return the first row as a bean
     */
    public <T> T queryFirst(String gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType});
        T result = this.manager.queryFirst(gsql, ofType, this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the first row as a bean of the given type.
     *
     * @param gsql      a GString query statement to execute
     * @param ofType    the bean class of the row
     * @return the first row as a bean
     */
    public <T> T queryFirst(GString gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        T result = this.manager.queryFirst(statement, ofType, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns the
     * first row converted by the row handler.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts the row
     * @param parameters    the parameters for the query
     * @return the converted first row
     */
    public <T> T queryFirst(String gsql, RowHandler<T> handler, List<Object> parameters) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler, parameters});
        T result = this.manager.queryFirst(gsql, handler,this.toArray(parameters));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters and returns the first
     * row converted by the row handler.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts the row
     * @return the converted first row
     */
    public <T> T queryFirst(String gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler});
        T result = this.manager.queryFirst(gsql, handler, this.toArray((List<Object>)null));
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the first row converted by the row handler.
     *
     * @param gsql      a GString query statement to execute
     * @param handler   handler that converts the row
     * @return the converted first row
     */
    public <T> T queryFirst(GString gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryFirst";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        T result = this.manager.queryFirst(statement, handler, parameters);
    	try {
        	return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns an
     * Iterator over the rows as maps.
     *
     * @param gsql      the SQL query statement to execute
     * @param parameters    the parameters for the query
     * @return an iterator over the rows
     */
    public Iterator<Map<String,Object>> queryIterator(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});
        Iterator<Map<String,Object>> result = this.manager.queryIterator(gsql, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns an Iterator over the rows as maps.
     *
     * @param gsql      a GString query statement to execute
     * @return an iterator over the rows
     */
    public Iterator<Map<String,Object>> queryIterator(GString gsql) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Iterator<Map<String,Object>> result = this.manager.queryIterator(statement, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns an
     * Iterator over the rows as beans of the given type.
     *
     * @param gsql      the SQL query statement to execute
     * @param ofType    the bean class of the rows
     * @param parameters    the parameters for the query
     * @return an iterator over the rows
     */
    public <T> Iterator<T> queryIterator(String gsql, Class<T> ofType, List<Object> parameters) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType, parameters});
        Iterator<T> result = this.manager.queryIterator(gsql, ofType, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns an Iterator over the rows as beans of the given type.
     *
     * @param gsql      a GString query statement to execute
     * @param ofType    the bean class of the rows
     * @return an iterator over the rows
     */
    public <T> Iterator<T> queryIterator(GString gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Iterator<T> result = this.manager.queryIterator(statement, ofType, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given parameters and returns an
     * Iterator over the rows converted by the row handler.
     *
     * @param gsql      the SQL query statement to execute
     * @param handler   handler that converts each row
     * @param parameters    the parameters for the query
     * @return an iterator over the converted rows
     */
    public <T> Iterator<T> queryIterator(String gsql, RowHandler<T> handler, List<Object> parameters) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, handler, parameters});
        Iterator<T> result = this.manager.queryIterator(gsql, handler, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns an Iterator over the rows converted by the row handler.
     *
     * @param gsql      a GString query statement to execute
     * @param handler   handler that converts each row
     * @return an iterator over the converted rows
     */
    public <T> Iterator<T> queryIterator(GString gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryIterator";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Iterator<T> result = this.manager.queryIterator(statement, handler, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given list of parameters. Returns the rows
     * of the result as a List of Map objects (one for each row).
     *
     * @param gsql       the SQL statement to execute
     * @param parameters    a list of parameters to bind to the statement
     * @return a list of results, where each row is a map with keys being column name and values being column values
     */
    public List<Map<String,Object>> queryList(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});
        List<Map<String,Object>> result = this.manager.queryList(gsql, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the simple SQL statement without parameters. Returns the rows
     * of the result as a List of Map objects (one for each row).
     *
     * @param gsql       the SQL statement to execute
     * @return a list of results, where each row is a map with keys being column name and values being column values
     */
    public List<Map<String,Object>> queryList(String gsql) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, gsql);
        List<Map<String,Object>> result = this.manager.queryList(gsql);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters. Returns the rows
     * of the result as a List of Map objects (one for each row).
     *
     * @param gsql       a GString query statement to execute
     * @return a list of results, where each row is a map with keys being column name and values being column values
     */
    public List<Map<String,Object>> queryList(GString gsql) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        List<Map<String,Object>> result = this.manager.queryList(statement, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given list of parameters. Returns the rows
     * of the result as a List of beans of the given type.
     *
     * @param gsql       the SQL statement to execute
     * @param ofType     the bean class of the rows
     * @param parameters    a list of parameters to bind to the statement
     * @return a list of beans, one for each row
     */
    public <T> List<T> queryList(String gsql, Class<T> ofType, List<Object> parameters) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType, parameters});
        List<T> result = this.manager.queryList(gsql, ofType, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters. Returns the rows
     * of the result as a List of beans of the given type.
     *
     * @param gsql       the SQL statement to execute
     * @param ofType     the bean class of the rows
     * @return a list of beans, one for each row
     */
    public <T> List<T> queryList(String gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, ofType});
        List<T> result = this.manager.queryList(gsql, ofType, this.toArray((List<Object>)null));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters. Returns the rows
     * of the result as a List of beans of the given type.
     *
     * @param gsql       a GString query statement to execute
     * @param ofType     the bean class of the rows
     * @return a list of beans, one for each row
     */
    public <T> List<T> queryList(GString gsql, Class<T> ofType) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        List<T> result = this.manager.queryList(statement, ofType, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query with the given list of parameters. Returns the rows
     * of the result converted by the row handler.
     *
     * @param sql       the SQL statement to execute
     * @param handler   handler that converts each row
     * @param parameters    a list of parameters to bind to the statement
     * @return a list of converted rows
     */
    public <T> List<T> queryList(String sql, RowHandler<T> handler, List<Object> parameters) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{sql, handler, parameters});
        List<T> result = this.manager.queryList(sql, handler, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given SQL query without parameters. Returns the rows
     * of the result converted by the row handler.
     *
     * @param sql       the SQL statement to execute
     * @param handler   handler that converts each row
     * @return a list of converted rows
     */
    public <T> List<T> queryList(String sql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{sql, handler});
        List<T> result = this.manager.queryList(sql, handler, this.toArray((List<Object>)null));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters. Returns the rows
     * of the result converted by the row handler.
     *
     * @param gsql      a GString query statement to execute
     * @param handler   handler that converts each row
     * @return a list of converted rows
     */
    public <T> List<T> queryList(GString gsql, RowHandler<T> handler) {
        final String METHOD_NAME = "queryList";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        List<T> result = this.manager.queryList(statement, handler, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given query with the given parameters and returns the
     * result set.
     *
     * @param gsql      the SQL query statement
     * @param parameters    the parameters for the query
     * @return the result set
     */
    public ResultSet queryResults(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "queryResults";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});
        ResultSet result = this.manager.queryResults(gsql, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given query without parameters and returns the result set.
     *
     * @param gsql      the SQL query statement
     * @return the result set
     */
    public ResultSet queryResults(String gsql) {
        final String METHOD_NAME = "queryResults";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, gsql);
        ResultSet result = this.manager.queryResults(gsql, this.toArray((List<Object>)null));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes the given GString query, binding its values as parameters, and
     * returns the result set.
     *
     * @param gsql      a GString query statement
     * @return the result set
     */
    public ResultSet queryResults(GString gsql) {
        final String METHOD_NAME = "queryResults";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        ResultSet result = this.manager.queryResults(statement, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes an SQL update statement with the given parameters.
     *
     * @param gsql      the SQL statement string with '?' placeholders
     * @param parameters    the parameters for the statement
     * @return the update count of the number of rows affected
     */
    public int update(String gsql,  List<Object> parameters) {
        final String METHOD_NAME = "update";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});	
        int result = this.manager.update(gsql, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes a simple SQL update statement without parameters.
     *
     * @param gsql      the SQL statement string
     * @return the update count of the number of rows affected
     */
    public int update(String gsql) {
        final String METHOD_NAME = "update";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, gsql);	
        int result = this.manager.update(gsql, this.toArray((List<Object>)null));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes a GString update statement, binding its values as parameters.
     *
     * @param gsql      a GString statement to execute
     * @return the update count of the number of rows affected
     */
    public int update(GString gsql) {
        final String METHOD_NAME = "update";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        int result = this.manager.update(statement, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes an SQL update statement once for each parameter set.
     *
     * @param gsql      the SQL statement string with '?' placeholders
     * @param parameters    the parameter sets, one for each update
     * @return an int array containing update counts
     */
    public <T> int[] updateMany(String gsql, List<Object> parameters) {
        final String METHOD_NAME = "updateMany";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, parameters});	
        // Each element of the parameter list is one parameter set, so a non-null list is passed
        // whole to updateMany. Only a null list goes through toArray, which gives an empty array.
        int[] result = this.manager.updateMany(gsql, null == parameters ? this.toArray(parameters) : parameters.toArray());
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes an SQL INSERT statement with the given parameters and returns
     * the generated key.
     *
     * @param gsql      the SQL statement string with '?' placeholders
     * @param keyNames  the names of the generated key columns
     * @param parameters    the parameters for the statement
     * @return the generated key
     */
    public Number insert(String gsql, List<String> keyNames, List<Object> parameters) {
        final String METHOD_NAME = "insert";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, keyNames, parameters});
    	// The key names are copied into an array of exactly their size for the backing insert. A
    	// null keyNames fails here before any SQL runs.
    	String[] _keys = new String[keyNames.size()];
    	keyNames.toArray(_keys);
        // The generated key is requested as a Number and cast back. A key of another type is
        // passed through by the backing manager unchanged only if it is a Number.
        Number result = (Number)this.manager.insert(gsql, Number.class, _keys, this.toArray(parameters));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes an SQL INSERT statement without parameters and returns the
     * generated key.
     *
     * @param gsql      the SQL statement string
     * @param keyNames  the names of the generated key columns
     * @return the generated key
     */
    public Number insert(String gsql, List<String> keyNames) {
        final String METHOD_NAME = "insert";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{gsql, keyNames});
    	String[] _keys = new String[keyNames.size()];
    	keyNames.toArray(_keys);
        Number result = (Number)this.manager.insert(gsql, Number.class, _keys, this.toArray((List<Object>)null));
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    /**
     * Executes a GString INSERT statement, binding its values as parameters,
     * and returns the generated key.
     *
     * @param gsql      a GString statement to execute
     * @param keyNames  the names of the generated key columns
     * @return the generated key
     */
    public Number insert(GString gsql, List<String> keyNames) {
        final String METHOD_NAME = "insert";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, "GString");
    	// The key array is built before the GString is processed. The statement and its bind list
    	// are then built in the same order as the query methods, with extraction before expansion.
    	String[] _keys = new String[keyNames.size()];
    	keyNames.toArray(_keys);
        Object[] parameters = gsql.getValues();
        String statement = this.extractParameters(gsql, parameters);
        parameters = this.expandParameters((Object[])parameters);
        Number result = (Number)this.manager.insert(statement, Number.class, _keys, parameters);
    	try {
			return result;
    	} finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
    	}
    }

    // Flatten the parameters into a list of binding parameters: the elements of
    // every Iterable parameter are added one by one, any other parameter is
    // kept as a single binding parameter
    protected Object[] expandParameters(final Object[] parameters) {
        final String METHOD_NAME = "expandParameters";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, parameters);
        
    	// The extra 10 is only an initial capacity. The list grows as needed when Iterables hold
    	// more elements than that.
    	List<Object> params = new ArrayList<Object>(parameters.length + 10);
        for ( Object value : parameters ) {
            if ( value instanceof Iterable ) {
                @SuppressWarnings("unchecked")
				Iterable<Object> iterable = (Iterable<Object>) value;
                for ( Object val : iterable ) {
                    params.add(val);
                }
            } else {
                params.add(value);
            }
        }
        Object[] result = params.toArray();
        try {
        	return result;
        } finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
    }

    
    // Build the SQL text from the GString slices, replacing each value with a
    // '?' placeholder, or with a parenthesized list of placeholders (one per
    // element) when the value is an Iterable
    protected String extractParameters(final GString gstring, final Object[] parameters) {
        final String METHOD_NAME = "extractParameters";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, new Object[]{"GString", parameters});
    	
        // The values are copied into a list only to walk them with an iterator next to the slice
        // index. A GString has one more slice than values, so the two cannot share a single index.
        List<Object> params = new ArrayList<Object>(parameters.length);
        Collections.addAll(params,parameters);
        String[] slicedStrings = gstring.getStrings();
        StringBuilder sql = new StringBuilder();
        
        Iterator<Object> itr = params.iterator();
        Iterable<?> iterable = null;

        final String Q_MARK = "?";
        final String L_PAREN = "(";
        final String R_PAREN = ")";
        final String COMMA_SPACE = ", ";
        
        // Append each slice of the GString followed by the placeholder(s) for the next value
        for ( int paramindex=0; paramindex<slicedStrings.length; paramindex++ ) {
            String text = slicedStrings[paramindex];
            sql.append(text);
            
            // Only call next on the iterator if it has elements
            if ( itr.hasNext() ) {
                final Object value = itr.next();
                if ( value instanceof Iterable) {
                	// Each element of an Iterable value gets its own placeholder. This is why
                	// expandParameters must flatten the same Iterable in the same element order,
                	// or the bound values would shift against their placeholders.
                	iterable = (Iterable)value;
                    sql.append(L_PAREN);
                
                    for ( Object obj : iterable ) {
                        sql.append(Q_MARK);
                        sql.append(COMMA_SPACE);
                    }
                    // Each element wrote "?, ", so these two deletions strip the trailing comma
                    // and space before the closing parenthesis. With two elements, "(?, ?, "
                    // becomes "(?, ?".
                    sql.deleteCharAt(sql.length() - 1);
                    sql.deleteCharAt(sql.length() - 1);
                    sql.append(R_PAREN);
                } else {
                    sql.append(Q_MARK);
              }
            }
        }

        String result = sql.toString();
        // The rebuilt SQL and the original values are logged at FINE, so the final placeholder
        // layout can be checked against what was passed in.
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "NEW_SQL", result);
        LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "PASSED_PARAMETERS", new Object[]{parameters});
    
        try {
        	return result;
        } finally {
        	if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
    }
    
	/**
	 * Turns a caller's parameter list into the array the backing manager takes. A null list gives
	 * an empty array, so the backing manager always receives an array and never null. If the first
	 * element is itself an array, that array becomes the whole parameter set and any later
	 * elements are dropped. For example, a list holding only {1, 2} gives {1, 2}, while [1, 2]
	 * gives {1, 2} directly.
	 */
	protected Object[] toArray(List<Object> parameters) {
		final String METHOD_NAME = "toArray";
    	if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, METHOD_NAME, parameters);
		Object[] result = null;
		if (null != parameters) {
			// If the first parameter is itself an array, it is used as the parameter array
			Object[] _args = parameters.toArray();
			// Only the first element is checked for being an array. A list whose later elements
			// are arrays passes through unchanged, with each array bound as a single value.
			if ( _args.length>0 && null!=_args[0] && _args[0].getClass().isArray()) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "ARG_ARRAY", new Object[]{_args[0]});
        		logger.exiting(CLASS_NAME, METHOD_NAME);
				// This cast requires an Object array as the first element. Any other array type
				// fails here with a ClassCastException.
				result = (Object[])_args[0];
			} else {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "ARG_ARRAY", new Object[]{_args});
        		logger.exiting(CLASS_NAME, METHOD_NAME);
				result = _args;
			}
		} else {
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "EMPTY_ARRAY");
    		logger.exiting(CLASS_NAME, METHOD_NAME);
			// This is a fresh, empty array for the no-parameter overloads, which pass null through
			// toArray.
			result = new Object[]{};
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, METHOD_NAME, result);
		return result;
	}
}
