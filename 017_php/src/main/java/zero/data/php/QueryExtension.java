package zero.data.php;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.resources.ResourceType;
import com.ibm.phpj.xapi.ExtensionBaseImpl;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.annotations.XAPIAliases;
import com.ibm.phpj.xapi.annotations.XAPIArguments;
import com.ibm.phpj.xapi.annotations.XAPIExtension;
import com.ibm.phpj.xapi.annotations.XAPIFunction;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sql.DataSource;

import zero.data.Manager;
import zero.data.factory.GlobalContextManagerResolver;

/**
 * Contains all data source functions.
 */
/// \defgroup data_funcs Data Source Functions

@XAPIExtension("QueryExtension")
public class QueryExtension extends ExtensionBaseImpl {

    private TypeManager fTypeManager;
    private ResourceType fGenericResourceType;

    // used to create unique identifier names
    private static long gResourceCount = 1; 

    private static final String GENERIC_RESOURCE_TYPE = "query.resource.generic";

    @Override
    public void initExtension(RuntimeServices runtimeServices) {
        super.initExtension(runtimeServices);
        fTypeManager = new TypeManager(runtimeServices);

        fGenericResourceType = runtimeServices.getResourceService().registerResourceType(GENERIC_RESOURCE_TYPE);
    }

    private void log(String msg) {
    }

    /**
     * Wraps an arbitrary Java object in a generic resource so scripts can hold it as an opaque
     * handle. A null object yields a null resource and does not consume a counter value.
     */
    private <T> Resource storeObject(T object) {
        if (object == null)
            return null;
        // The name is the type key plus a running counter, so the first call yields
        // "query.resource.generic1", the next "query.resource.generic2", and so on. The counter is
        // static, so the sequence is shared by every instance of this extension.
        String name = GENERIC_RESOURCE_TYPE + gResourceCount++;
        // When the counter reaches Long.MAX_VALUE it restarts at 0 instead of overflowing into
        // negative numbers. Names handed out after the restart can repeat names that were handed
        // out earlier.
        if (gResourceCount == Long.MAX_VALUE)
            gResourceCount = 0;
        // The resource is created with caching turned off and with no destructor, so the stored
        // object is reached only through the returned handle.
        return fGenericResourceType.createResource(name, false/* don't cache */, object, null);
    }

    /**
     * Unwraps a resource and returns its object only if that object has the requested type. A null
     * handle returns null without logging. A type mismatch logs the expected and actual class
     * names and then returns null, so callers only need to check for null.
     */
    private <T> T retrieveObject(Resource handle, Class<T> clazz) {
        if (handle == null)
            return null;
        Object obj = handle.getImplementation();
        // obj is dereferenced in the warning, so this path assumes the resource carries a non-null
        // implementation.
        if (!clazz.isInstance(obj)) {
            ErrorHandler.logSevere(getRuntimeServices(), "WARNING_EXPECTING_RESOURCE2", clazz.getName(), obj.getClass()
                    .getName());
            return null;
        }
        return clazz.cast(obj);
    }

    // look if resource at given index is valid, log warning and return null if not
    private Resource getArgumentAsHandle(RuntimeContext runtimeContext, int index) {
        // A type check runs before the resource is read, so passing a string or array where a
        // handle is expected produces a logged warning and null instead of a failed read.
        if (runtimeContext.getArgumentType(index) != XAPIValueType.Resource) {
            ErrorHandler.logSevere(getRuntimeServices(), "WARNING_EXPECTING_RESOURCE", index);
            return null;
        }
        return runtimeContext.getResourceArgument(index).getResource();
    }

    /**
     * Returns the array argument at index as a map. A non-array argument is logged and yields
     * null, and an absent array also yields null without a log entry.
     */
    private Map getArgumentAsMap(RuntimeContext runtimeContext, int index) throws XAPIException {
        XAPIValueType type = runtimeContext.getArgumentType(index);
        if (type != XAPIValueType.Array) {
            ErrorHandler.logSevere(getRuntimeServices(), "WARNING_INVALID_ARRAY", index);
            return null;
        }
        XAPIArray value = runtimeContext.getArrayArgument(index);
        if (value == null)
            return null;
        return value.getMap();
    }

    /**
     * Argument 0 of every manager-based function is expected to be the handle returned by
     * dataManager. Any other value yields null.
     */
    private PHPManager getPHPManager(RuntimeContext runtimeContext) {
        Resource dmHandle = getArgumentAsHandle(runtimeContext, 0);
        PHPManager phpManager = null;
        if (dmHandle != null) {
            phpManager = retrieveObject(dmHandle, PHPManager.class);
        }
        return phpManager;
    }

    /**
     * Resolves argument 0 down to the underlying Manager. On failure it logs WARNING_INVALID_DM
     * together with the raw handle, which is itself null when argument 0 is not a resource.
     */
    private Manager getManager(RuntimeContext runtimeContext) {
        Manager result = null;
        PHPManager phpManager = getPHPManager(runtimeContext);
        if (phpManager != null) {
            result = phpManager.getManager();
        } else {
            // The handle is read a second time only so the warning can include it. When argument 0
            // is not a resource, this read logs a second warning.
            Object dmHandle = getArgumentAsHandle(runtimeContext, 0);
            ErrorHandler.logSevere(getRuntimeServices(), "WARNING_INVALID_DM", dmHandle);
        }
        return result;
    }

    /**
     * Converts the script parameter argument into a plain array for binding. When the type manager
     * returns null, the result is null rather than an empty array, and that null is passed on to
     * the Manager calls.
     */
    private Object[] getSQLParameters(RuntimeContext runtimeContext, int index) {
        Vector params = fTypeManager.getArgumentAsJDBCParameters(runtimeContext, index);
        Object[] paramArray = null;
        if (params != null) {
            paramArray = new Object[params.size()];
            params.toArray(paramArray);
        }
        return paramArray;
    }

    /**
     * Returns information about the last error that occured while calling the functions of this extension.
     * 
     * @return an associative array describing the last error. If there was no error, null is returned.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 0)
    @XAPIFunction("dataLastError")
    @XAPIAliases("data_last_error")
    public void lastError(RuntimeContext runtimeContext) throws XAPIException {
        log("lastError");

        // The last error is held by ErrorHandler, not by this extension, and is returned as an
        // associative array. null means no error is recorded.
        LastError le = ErrorHandler.getLastError();
        if (le != null) {
            runtimeContext.setReturnValue(le.toMap());
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Creates a new data source
     * 
     * @param dbName
     *            The type of the data source to be created.
     * @param params
     *            An array with the information required to set up the data source.
     * 
     * @return the resource identifier (<code>Resource</code>) for the data source that can be used for further data
     *         source functions or <code>null</code> if an error occurred.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 2)
    @XAPIFunction("dataSource")
    @XAPIAliases( { "data_new_data_source", "dataNewDataSource", "data_source" })
    public void newDataSource(RuntimeContext runtimeContext) throws XAPIException {
        log("newDataSource");

        String type = runtimeContext.getStringArgument(0).getString();
        // A non-array second argument gives a null map, and that null map is still passed to the
        // factory.
        Map paramMap = getArgumentAsMap(runtimeContext, 1);

        // A null data source from the factory is the only failure signal checked here. The script
        // then receives null and a WARNING_CANNOT_CREATE_DS error naming the requested type.
        DataSource ds = DataSourceFactory.newDataSource(type, paramMap);
        Resource res = null;
        if (ds != null) {
            res = fTypeManager.createDataSourceResource(ds);
        } else {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_CANNOT_CREATE_DS", type);
        }

        runtimeContext.setReturnValue(res);
    }

    /**
     * Creates a new manager object used throughout all data functions. The single argument can be either a data
     * source identifier returned by <code>data_source</code>, or a string with the key under which the data source is
     * registered in the Global Context.
     * 
     * @param dataSource
     *            A data source as returned by data_source() or a key string. This parameter is mandatory
     * 
     * @return the resource identifier (<code>Resource</code>) for the manager that can be used for further data
     *         source functions or <code>null</code> if an error occurred.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("dataManager")
    @XAPIAliases( { "data_manager", "dataNewManager", "data_new_manager" })
    public void newManager(RuntimeContext runtimeContext) throws XAPIException {
        log("newManager");
        PHPManager manager = null;

        // only one parameter passed, either data source or key
        XAPIValueType type = runtimeContext.getArgumentType(0);
        // The argument type decides the path. A resource is treated as a data source handle, and a
        // string is treated as a Global Context key. Any other type leaves manager null and ends
        // in the generic failure below.
        if (type == XAPIValueType.Resource) {
            DataSource ds = fTypeManager.getArgumentAsDataSource(runtimeContext, 0);
            if (ds != null) {
                manager = new PHPManager(ds);
            }
        } else if (type == XAPIValueType.String) {
            String name = runtimeContext.getStringArgument(0).getString();

            try {
                // A key with no registered data source returns null and also ends in the generic
                // failure. Lookup errors of the two caught kinds are reported first, so that case
                // reports two failures.
                DataSource ds = GlobalContextManagerResolver.getDataSourceByKey(name);
                if (ds != null) {
                    Manager mgr = new Manager(ds);
                    if (mgr != null) {
                        manager = new PHPManager(mgr);
                    }
                }
            } catch (IllegalArgumentException e) {
                ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, e);
            } catch (DataRuntimeException e) {
                ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, e);
            }
        }

        Object handle = null;
        if (manager != null) {
            // The PHPManager itself is stored, not the inner Manager, because the transaction
            // functions need the PHPManager wrapper.
            handle = storeObject(manager);
            runtimeContext.setReturnValue(handle);
        } else {
            // This is reached for every path that produced no manager, including the paths that
            // already reported a more specific error above.
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "");
        }
    }

    /**
     * Executes a single SQL statement.
     * <p>
     * 
     * If the given <code>sql</code> starts with "SELECT" (case-insensitive) the <code>queryArray()</code> method is
     * used.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * @param sql
     *            The SQL statement that is executed. Parameters for binding are prepended with a colon (e.g. <code>:name</code>).
     * @param v1
     *            Parameters bound to the SQL statement.
     *            <p>
     * 
     * 
     * @return
     *         <p>
     *         For SELECT statements an array with all resulting rows is returned. Each row is in turn an associative
     *         array with elements named after their selected output parameter. <br>
     *         For other kinds of statements the number of affected rows gets returned.
     *         <p>
     *         If an error occurred then either <code>false</code> or <code>null</code> may be returned.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String, XAPIValueType.String }, DefaultValues = { "", "" }, MandatoryArguments = 2)
    @XAPIFunction("dataExec")
    @XAPIAliases( { "data_exec" })
    public void exec(RuntimeContext runtimeContext) throws XAPIException {
        log("exec");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        Object[] params = null;

        // Bind parameters are optional here. With only two arguments, params stays null.
        if (runtimeContext.countArguments() > 2) {
            params = getSQLParameters(runtimeContext, 2);
        }
        // An unusable manager and an empty SQL string are reported the same way: null is returned
        // with WARNING_EMPTY_ARGUMENT.
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // run a query if the statement starts with SELECT, an update otherwise
        StringTokenizer tok = new StringTokenizer(sql);
        // Only the first whitespace-delimited token is examined, and it is upper-cased. "  select
        // a from t" therefore counts as a query, but "(SELECT ...)" or "WITH ..." takes the update
        // branch.
        String statement = tok.nextToken().toUpperCase();
        Object result = null;
        Object errorResult = null;

        try {
            if (statement.equals("SELECT")) {
                // errorResult is the value the script receives if the statement throws. It is null
                // for queries and false for updates, matching the documented return values.
                errorResult = null;
                // Every row is loaded into memory as an array of column maps before conversion to
                // script values.
                Map<String, Object>[] map = manager.queryArray(sql, params);
                result = fTypeManager.convertJDBCToXAPI(runtimeContext, map);
            } else {
                errorResult = Boolean.valueOf(false);
                // The update count is returned directly, without conversion to a script type.
                result = (Integer) manager.update(sql, params);
            }
        } catch (Throwable t) {
            // there was a problem executing the statement
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, errorResult, t);
            return;
        }
        runtimeContext.setReturnValue(result);
    }

    /**
     * Executes a single SQL statement.
     * <p>
     * 
     * If the given <code>sql</code> starts with "SELECT" (case-insensitive) the <code>queryFirst()</code> method is
     * used, otherwise <code>updateMany()</code>.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * @param sql
     *            The SQL statement that is executed. Parameters for binding are prepended with a colon (e.g. <code>:name</code>).
     * @param v1
     *            Parameters bound to the SQL statement.
     *            <p>
     * 
     * 
     * @return
     *         <p>
     *         For SELECT statements an map with the first row is returned, with elements named after their selected
     *         output parameter. <br>
     *         For other kinds of statements an array with the number of affected rows gets returned.
     *         <p>
     *         If an error occurred then either <code>false</code> or <code>null</code> may be returned.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String, XAPIValueType.String }, DefaultValues = { "", "" }, MandatoryArguments = 2)
    @XAPIFunction("dataExecOpt")
    @XAPIAliases( { "data_exec_opt" })
    public void execOpt(RuntimeContext runtimeContext) throws XAPIException {
        log("execOpt");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        Object[] params = null;

        // As in dataExec, bind parameters are optional and stay null when only two arguments are
        // given.
        if (runtimeContext.countArguments() > 2) {
            params = getSQLParameters(runtimeContext, 2);
        }

        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // run a query if the statement starts with SELECT, an update otherwise
        StringTokenizer tok = new StringTokenizer(sql);
        // This uses the same first-token SELECT test as dataExec, with the same behaviour for
        // leading whitespace, parentheses and other keywords.
        String statement = tok.nextToken().toUpperCase();
        Object result = null;
        Object errorResult = null;

        try {
            if (statement.equals("SELECT")) {
                errorResult = null;
                // Only the first row is fetched. A query with no rows passes a null map to the
                // conversion.
                Map<String, Object> map = manager.queryFirst(sql, params);
                result = fTypeManager.convertJDBCToXAPI(runtimeContext, map);
            } else {
                errorResult = Boolean.valueOf(false);
                // The update runs through updateMany, so the result is an array of per-statement
                // counts rather than a single count.
                result = manager.updateMany(sql, params);
            }
        } catch (Throwable t) {
            // there was a problem executing the statement
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, errorResult, t);
            return;
        }
        runtimeContext.setReturnValue(result);
    }

    /**
     * Creates an instance of a class that implements the interface
     * <code>com.ibm.pdq.runtime.handlers.ResultHandler</code>.
     * 
     * @param className
     *            The class name of the ResultHandler. The class must have a constructor without parameters.
     * 
     * @return the resource identifier (<code>Resource</code>) for the ResultHandler object that can be used for
     *         further data source functions or <code>null</code> if an error occurred.
     * 
     * @see create_resultset_row_handler
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataNewResultHandler")
    @XAPIAliases( { "data_new_result_handler" })
    public void newResultHandler(RuntimeContext runtimeContext) throws XAPIException {
        log("newResultHandler");

        // The class is loaded by its fully qualified name through Class.forName, so it must be
        // visible to the class loader of this extension.
        String name = runtimeContext.getStringArgument(0).getString();
        if ((name == null) || (name.length() == 0)) {
            ErrorHandler.logSevere(getRuntimeServices(), "WARNING_EMPTY_ARGUMENT");
            runtimeContext.setReturnValue(null);
            return;
        }

        Object res = null;
        try {
            Class clazz = Class.forName(name);
            // The class must have a public no-argument constructor and must implement
            // ResultHandler. A missing class, a failed construction or a failed cast all land in
            // the catch below, and the script receives null.
            ResultHandler resultHandler = (ResultHandler) clazz.newInstance();
            res = fTypeManager.createResultHandlerResource(resultHandler);
        } catch (Exception e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, e);
            return;
        }
        runtimeContext.setReturnValue(res);
    }

    /**
     * Executes a callback in database transactional context.
     * 
     * The callback receives the manager and the optional user data as arguments and return
     * one of the following:
     * <ul>
     * <li> 'false': the transaction is rolled back
     * <li> no value or any other value: the transaction is commited
     * </ul>
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     *
     *
     * @return true if the transaction succeeded, false otherwise.
     *
     * @see data_begin_transaction, data_commit_transaction, data_rollback_transaction
     *
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 2)
    @XAPIFunction("dataTransaction")
    @XAPIAliases( { "data_transaction" })
    public void transaction(RuntimeContext runtimeContext) throws XAPIException {
        log("transaction");

        // Only the PHPManager wrapper is used here, because the transaction calls live on it and
        // not on the plain Manager.
        PHPManager phpManager = getPHPManager(runtimeContext);

        if (phpManager == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // get callback
        Callback callback = Callback.createCallbackFromArgument(getRuntimeServices(), runtimeContext, 1);
        if (callback != null) {
            // The callback receives the original script value of argument 0, so it gets the same
            // manager handle the caller passed in, not a newly created one.
            Object managerArg = runtimeContext.getArgument(0);

            Object userDataArg = null;
            // User data is optional. Without a third argument, the callback receives null in its
            // place.
            if (runtimeContext.countArguments() > 2) {
                userDataArg = runtimeContext.getArgument(2);
            }

            // The flag passed here is false, while dataBeginTransaction passes true. Both paths
            // close the transaction with endTransaction.
            phpManager.beginTransaction(false);
            try {
                Object retval = callback.execute(getRuntimeServices(), managerArg, userDataArg);
                // Only a real Boolean false triggers a rollback. null, no return value, 0 or an
                // empty string all lead to a commit.
                if ((retval instanceof Boolean) && ((Boolean) retval).booleanValue() == false) {
                    phpManager.rollbackTransaction();
                    runtimeContext.setReturnValue(Boolean.valueOf(false));
                } else {
                    phpManager.commitTransaction();
                    runtimeContext.setReturnValue(Boolean.valueOf(true));
                }
            } catch (Throwable t) {
                phpManager.rollbackTransaction();
                runtimeContext.setReturnValue(Boolean.valueOf(false));
            } finally {
                // endTransaction runs on every path, including after a rollback or a failed
                // commit, so the manager is always left outside the transaction.
                phpManager.endTransaction();
            }
        } else {
            // callback not found
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), "WARNING_INVALID_CALLBACK",
                    Integer.valueOf(1));
        }
    }

    /**
     * Begins a database transaction.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     *
     * @return
     *         <p>
     *         false if an error occurred, true otherwise.
     *
     * @see data_commit_transation, data_rollback_transation, data_transaction
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("dataBeginTransaction")
    @XAPIAliases( { "data_begin_transaction" })
    public void beginTransaction(RuntimeContext runtimeContext) throws XAPIException {
        log("beginTransaction");

        PHPManager phpManager = getPHPManager(runtimeContext);

        if (phpManager == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        try {
            // The begin flag here is true, unlike the callback form, which passes false. The
            // transaction stays open until dataCommitTransaction or dataRollbackTransaction is
            // called.
            phpManager.beginTransaction(true);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }
        runtimeContext.setReturnValue(Boolean.valueOf(true));
    }

    /**
     * Commits a database transaction.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     *
     * @return
     *         <p>
     *         false if an error occurred, true otherwise.
     *
     * @see data_begin_transation, data_rollback_transation, data_transaction
     *
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("dataCommitTransaction")
    @XAPIAliases( { "data_commit_transaction" })
    public void commitTransaction(RuntimeContext runtimeContext) throws XAPIException {
        log("commitTransaction");

        PHPManager phpManager = getPHPManager(runtimeContext);

        if (phpManager == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // commit transaction
        try {
            // The commit path does not call endTransaction, unlike the rollback path below and the
            // callback form above.
            phpManager.commitTransaction();
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }
        runtimeContext.setReturnValue(Boolean.valueOf(true));
    }

    /**
     * Rolls back a database transaction.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     *
     * @return
     *         <p>
     *         false if an error occurred, true otherwise.
     *
     * @see data_begin_transation, data_commit_transation, data_transaction
     *
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 1)
    @XAPIFunction("dataRollbackTransaction")
    @XAPIAliases( { "data_rollback_transaction" })
    public void rollbackTransaction(RuntimeContext runtimeContext) throws XAPIException {
        log("rollbackTransaction");

        PHPManager phpManager = getPHPManager(runtimeContext);

        if (phpManager == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // rollback transaction
        try {
            phpManager.rollbackTransaction();
        } catch (Throwable t) {
            // the roll back failed
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        } finally {
            // endTransaction runs even when the rollback throws, so a failed rollback still ends
            // the transaction state.
            phpManager.endTransaction();
        }
        runtimeContext.setReturnValue(Boolean.valueOf(true));
    }

    /**
     * Fetches rows from a SELECT statement and passes them to a ResultHandler. The third parameter must be either a
     * callback or a resource that is bound to a ResultHandler object. The resource can be created by
     * <code>data_new_result_handler</code>. Applications may provide any class implementing
     * com.ibm.pdq.runtime.handlers.ResultHandler.
     * <p>
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. For example, if the SQL statement is:
     *            <p>
     *            
     *            <pre>
     *           
     *                       SELECT * FROM Customers WHERE FirstName=&quot;Frank&quot; AND LastName=&quot;Smith&quot; AND City=:city AND Zip=:params[&quot;zip&quot;]
     *            
     *            </pre>
     *            
     *            <p>
     *            
     *            both <code>city</code> and <code>params[&quot;zip&quot;]</code> must be passed as parameter.
     * 
     * @param handler
     *            A callback receiving the result set resource, or a ResultHandler resource.
     * 
     * @param params
     *            The parameters bound to the statement.
     * 
     * @return
     *         <p>
     *         an XAPI object obtained from the result handler when the SQL statement was
     *         executed. Note that the data type depends on the value returned by the result handler. On error, null
     *         is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 4)
    @XAPIFunction("dataQuery")
    @XAPIAliases( { "data_query" })
    public void query(RuntimeContext runtimeContext) throws XAPIException {
        log("query");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        ResultHandler resultHandler = null;

        // get callback. first try to create callback function from argument
        final Callback callback = Callback.createCallbackFromArgument(getRuntimeServices(), runtimeContext, 2);
        if (callback != null) {
            // This adapter lets a script callback act as a ResultHandler. Each invocation wraps
            // the result set in a new generic resource, which consumes one counter value per call.
            resultHandler = new ResultHandler() {
                public Object handle(ResultSet resultSet) {
                    // this callback receives the result set handle as argument
                    Object handle = storeObject(resultSet);
                    Object result = callback.execute(getRuntimeServices(), handle);
                    return result;
                };
            };
        } else {
            // get result handler from resource
            resultHandler = fTypeManager.getArgumentAsResultHandler(runtimeContext, 2);
            if (resultHandler == null) {
                // This message names the expected type "ResultHandler" and argument 2, so the
                // script can tell which argument was wrong.
                ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EXPECTING_RESOURCE",
                        "ResultHandler", Integer.valueOf(2));
                return;
            }
        }

        // Unlike dataExec, the parameter argument is mandatory here, and it is read only after the
        // handler is known to be valid.
        Object[] params = getSQLParameters(runtimeContext, 3);
        Object result = null;

        try {
            result = manager.query(sql, resultHandler, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        // Whatever the handler returned is converted to a script value, so a callback result goes
        // through the same conversion as a value returned by a Java handler.
        result = fTypeManager.convertJDBCToXAPI(runtimeContext, result);

        runtimeContext.setReturnValue(result);
    }

    /**
     * Executes a SQL query with multiple records and returns an Iterator object for the result.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. For example, if the SQL statement is:
     *            <p>
     *            
     *            <pre>
     *           
     *                       SELECT * FROM Customers WHERE FirstName=&quot;Frank&quot; AND LastName=&quot;Smith&quot; AND City=:city AND Zip=:params[&quot;zip&quot;]
     *            
     *            </pre>
     *            
     *            <p>
     *            
     *            both <code>city</code> and <code>params[&quot;zip&quot;]</code> must be passed as parameter.
     * 
     * @return
     *         <p>
     *         an Iterator object containing result rows. Note that this object cannot be printed. Iterating
     *         over it is done using <code>data_iter_next()</code> for each row and <code>data_iter_has_next()</code> to
     *         check if more rows are available. If an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator_by_factory
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataQueryIterator")
    @XAPIAliases( { "data_query_iterator" })
    public void queryIterator(RuntimeContext runtimeContext) throws XAPIException {
        log("queryIterator");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }
        // Parameters are read from argument 2. The iterator is stored as a resource for use with
        // the data_iter_* functions.
        Object[] params = getSQLParameters(runtimeContext, 2);

        Iterator<Map<String, Object>> iter = null;

        try {
            // The iterator is stored as a resource and may remain open after this call. Its rows
            // are read through the data_iter_* functions.
            iter = manager.queryIterator(sql, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        if (iter != null) {
            Object handle = storeObject(iter);
            runtimeContext.setReturnValue(handle);
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Executes a SQL query with multiple records and returns an Iterator object for the result. In contrast to <code>data_query_iterator</code>
     * , this function lets the caller decide how to transform the resulting rows into objects.
     * 
     * To do this, the function expects a callback which takes a PHP Resource with the current row as handle.
     * The values returned by the callback can be iterated over by subsequent calls
     * of <code>data_iter_*</code> functions.
     * <p>
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed
     *            explanation.
     * 
     * @return
     *         <p>
     *         an Iterator object containing the results passed by the factory. Note that this object cannot be printed.
     *         Iterating over it is done using <code>data_iter_next()</code> to get a row and <code>data_iter_has_next()</code>
     *         to check if more rows are available. If an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 4)
    @XAPIFunction("dataQueryIteratorByFactory")
    @XAPIAliases( { "data_query_iterator_by_factory" })
    public void queryIteratorByFactory(RuntimeContext runtimeContext) throws XAPIException {
        log("queryIteratorByFactory");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        // The callback is resolved before validation, so a missing callback is reported as
        // WARNING_EMPTY_ARGUMENT together with any other missing argument.
        final Callback callback = Callback.createCallbackFromArgument(getRuntimeServices(), runtimeContext, 2);
        if ((manager == null) || (sql == null) || sql.length() == 0 ||
                (callback == null))  {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // The RowHandler exposes each row to the script as a result set resource. The second
        // handle argument is ignored, and whatever the callback returns becomes the iterator
        // element.
        RowHandler factory =
                new RowHandler() {
                    public Object handle(ResultSet resultSet, Object nullObject) throws SQLException {
                        Object handle = storeObject(resultSet);
                        Object result = callback.execute(getRuntimeServices(), handle);
                        return result;
                    }
                };

        Object[] params = getSQLParameters(runtimeContext, 3);

        Iterator iter = null;
        try {
            iter = manager.queryIterator(sql, factory, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        if (iter != null) {
            // The returned handle wraps the iterator, not the result set, so it must be read with
            // the data_iter_* functions.
            Object handle = storeObject(iter);
            runtimeContext.setReturnValue(handle);
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Executes a SQL query and returns an ResultSet object for the result.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed
     *            explanation.
     * 
     * @return
     *         <p>
     *         an ResultSet object containing result rows. Note that this object cannot be printed.
     *         Iterating over it is done using <code>data_rs_next()</code> to move to the next row and <code>data_rs_get_object()</code>
     *         to get the column values.
     * 
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataQueryResults")
    @XAPIAliases( { "data_query_results" })
    public void queryResults(RuntimeContext runtimeContext) throws XAPIException {
        log("queryResults");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();

        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        Object[] params = getSQLParameters(runtimeContext, 2);
        ResultSet resultSet = null;
        try {
            // The raw JDBC ResultSet is handed to the script as a resource. It stays open until
            // data_rs_close is called on that handle.
            resultSet = manager.queryResults(sql, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        if (resultSet != null) {
            Object handle = storeObject(resultSet);
            runtimeContext.setReturnValue(handle);
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Executes a SQL query and returns the first row (as an array) of the result
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed
     *            explanation.
     * 
     * @return
     *         <p>
     *         an map object containing result columns. If no result row has been found or if an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataQueryFirst")
    @XAPIAliases( { "data_query_first" })
    public void queryFirst(RuntimeContext runtimeContext) throws XAPIException {
        log("queryFirst");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();

        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        Object[] params = getSQLParameters(runtimeContext, 2);
        Map<String, Object> map = null;
        try {
            // queryFirst yields null when there are no rows. That null is returned unchanged and
            // is not reported as an error.
            map = manager.queryFirst(sql, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        if (map != null) {
            Object result = fTypeManager.convertJDBCToXAPI(runtimeContext, map);
            runtimeContext.setReturnValue(result);
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Executes a SQL statement and returns an object. In contrast to <code>data_query_first</code>,
     * this function lets the caller decide how to transform the retrieved row into an object. To do this, the
     * function expects a callback which takes a PHP Resource with the current row as handle.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed explanation.
     * 
     * @param callback
     *            The callback creating the object from the row.
     * 
     * @param params
     *            The parameters bound to the statement.
     * 
     * @return
     *         <p>
     *         the object returned by the factory function. If an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 4)
    @XAPIFunction("dataQueryFirstByFactory")
    @XAPIAliases( { "data_query_first_by_factory" })
    public void queryFirstByFactory(RuntimeContext runtimeContext) throws XAPIException {
        log("queryFirstByFactory");
        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        final Callback callback = Callback.createCallbackFromArgument(getRuntimeServices(), runtimeContext, 2);
        if ((manager == null) || (sql == null) || sql.length() == 0 ||
                (callback == null))  {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        RowHandler factory =
                new RowHandler() {
                    // Each row is passed to the callback as a result set resource, and the
                    // callback's return value becomes the result.
                    public Object handle(ResultSet resultSet, Object nullObject) throws SQLException {
                        Object handle = storeObject(resultSet);
                        Object result = callback.execute(getRuntimeServices(), handle);
                        return result;
                    }
                };

        Object[] params = getSQLParameters(runtimeContext, 3);
        Object result = null;
        try {
            result = manager.queryFirst(sql, factory, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        // The factory result is returned without convertJDBCToXAPI, unlike the array form, which
        // converts its result.
        runtimeContext.setReturnValue(result);
    }

    /**
     * Executes a SQL query and returns an array of rows as result.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed
     *            explanation.
     * 
     * @return
     *         <p>
     *         an array of rows. If an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataQueryArray")
    @XAPIAliases( { "data_query_array" })
    public void queryArray(RuntimeContext runtimeContext) throws XAPIException {
        log("queryArray");

        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();

        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        Object[] params = getSQLParameters(runtimeContext, 2);
        Map<String, Object>[] map = null;
        try {
            map = manager.queryArray(sql, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        if (map != null) {
            Object result = fTypeManager.convertJDBCToXAPI(runtimeContext, map);
            runtimeContext.setReturnValue(result);
        } else {
            runtimeContext.setReturnValue(null);
        }
    }

    /**
     * Executes a SQL query and returns an array of objects created by the passed factory callback.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters. See the description of <code>data_query_iterator</code> for a detailed
     *            explanation.
     * 
     * @return
     *         <p>
     *         an array of objects returned by the factory. If an error occurs, null is returned.
     * 
     * @see create_resultset_row_handler, data_new_result_handler, data_query_iterator
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 4)
    @XAPIFunction("dataQueryArrayByFactory")
    @XAPIAliases( { "data_query_array_by_factory" })
    public void queryArrayByFactory(RuntimeContext runtimeContext) throws XAPIException {
        log("queryArrayByFactory");
        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        final Callback callback = Callback.createCallbackFromArgument(getRuntimeServices(), runtimeContext, 2);

        if ((manager == null) || (sql == null) || sql.length() == 0 || (callback == null)) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        RowHandler factory =
                new RowHandler() {
                    public Object handle(ResultSet resultSet, Object nullObject) throws SQLException {
                        Object handle = storeObject(resultSet);
                        Object result = callback.execute(getRuntimeServices(), handle);
                        return result;
                    }
                };

        Object[] params = getSQLParameters(runtimeContext, 3);
        Object[] result = null;
        try {
            result = manager.queryArray(sql, factory, params);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        // The array of factory results is converted as a whole, so the callback's values pass
        // through the JDBC-to-script conversion a second time.
        Object converted = fTypeManager.convertJDBCToXAPI(runtimeContext, result);
        runtimeContext.setReturnValue(converted);
    }

    /**
     * Executes a SQL INSERT statement.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters.
     * 
     * @param v1
     *            An array whose first string element is the name of the column holding the generated key.
     * 
     * @param v2
     *            The parameters bound to the statement.
     * 
     * @return
     *         <p>
     *         The auto-generated identifier of the inserted data set, or false on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 4)
    @XAPIFunction("dataInsert")
    @XAPIAliases( { "data_insert" })
    public void insert(RuntimeContext runtimeContext) throws XAPIException {
        log("insert");
        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // Argument 2 must be an array whose head is a string naming the generated key column. Any
        // other shape fails with false.
        XAPIArray arr = runtimeContext.getArrayArgument(2);
        if (arr == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }
        // removeHead takes the first element off the array and expects it to be a string. If it is
        // not, the result is null and the call fails with false.
        XAPIString xapiString = (XAPIString) arr.removeHead(XAPIValueType.String);
        if (xapiString == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        String name = xapiString.getString();
        if (name == null) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // Exactly one generated-key column is requested, so tables with composite generated keys
        // return only this column.
        String[] columnNames = { name };
        Object[] paramArray = getSQLParameters(runtimeContext, 3);

        String result = null;
        try {
            // The generated key is requested as a String whatever its database type, so a numeric
            // key such as 42 comes back as "42".
            result = (String) manager.insert(sql, String.class, columnNames, paramArray); // TODO: all types?
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Executes a SQL UPDATE statement.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters.
     * 
     * @param v1
     *            The parameters bound to the statement.
     * 
     * @return
     *         <p>
     *         The number of affected rows, or false on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataUpdate")
    @XAPIAliases( { "data_update" })
    public void update(RuntimeContext runtimeContext) throws XAPIException {
        log("update");
        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        Object[] paramArray = getSQLParameters(runtimeContext, 2);

        int result = 0;
        try {
            // The update count is returned as an int. A failure returns false, so a script must
            // compare strictly to tell a failure apart from a count of 0.
            result = manager.update(sql, paramArray);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Executes a SQL UPDATE statement.
     * 
     * @param dm
     *            The manager resource returned by <code>dataManager</code>.
     * 
     * @param sql
     *            The SQL statement to be executed. All named parameters that appear in the statement body are bound to
     *            the passed parameters.
     * 
     * @param v1
     *            The parameters bound to the statement.
     * 
     * @return
     *         <p>
     *         An array containing the number of affected rows for each executed statement, or false on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 3)
    @XAPIFunction("dataUpdateMany")
    @XAPIAliases( { "data_update_many" })
    public void updateMany(RuntimeContext runtimeContext) throws XAPIException {
        log("updateMany");
        Manager manager = getManager(runtimeContext);
        String sql = runtimeContext.getStringArgument(1).getString();
        if ((manager == null) || (sql == null) || sql.length() == 0) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        Object[] paramArray = getSQLParameters(runtimeContext, 2);

        int[] result = null;
        try {
            // Returns one count per executed statement. A failure returns false instead of an
            // array.
            result = manager.updateMany(sql, paramArray);
        } catch (Throwable t) {
            ErrorHandler.queryFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Closes an XAPIResultSet object.
     * 
     * @param rs XAPIResultSet resource
     * 
     * @return True if no error occurred, false otherwise.
     * 
     * @see create_resultset_row_handler
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataResultSetClose")
    @XAPIAliases( { "data_rs_close" })
    public void rsClose(RuntimeContext runtimeContext) throws XAPIException {
        log("rsClose");

        // A handle that is not a ResultSet resource is logged by retrieveObject and then reported
        // here as an empty argument.
        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        boolean result = false;
        try {
            // Closing releases the JDBC resources, but the script handle remains, and later
            // data_rs_* calls on it depend on the driver's behaviour for a closed set.
            rs.close();
            result = true;
        } catch (Throwable t) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns the number of columns of an XAPIResultSet object.
     * 
     * @param rs XAPIResultSet resource
     * 
     * @return
     *         <p>
     *         The number of columns, or -1 on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataResultSetGetColumnCount")
    @XAPIAliases( { "data_rs_get_column_count" })
    public void rsGetColumnCount(RuntimeContext runtimeContext) throws XAPIException {
        log("rsGetColumnCount");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        int result = 0;
        try {
            // The count comes from the metadata, so it is available before the cursor is moved.
            result = rs.getMetaData().getColumnCount();
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns the name of a column of an XAPIResultSet object
     * 
     * @param rs XAPIResultSet resource
     * 
     * @param column
     *            The 1-based column index
     * 
     * @return
     *         <p>
     *         The name of the column
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String, XAPIValueType.Integer }, DefaultValues = { "", "" }, MandatoryArguments = 2)
    @XAPIFunction("dataResultSetGetColumnName")
    @XAPIAliases( { "data_rs_get_column_name" })
    public void rsGetColumnName(RuntimeContext runtimeContext) throws XAPIException {
        log("getColumnName");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // The column index is 1-based as in JDBC, so the first column is 1. Index 0 or an index
        // past the column count raises the SQLException caught below.
        int index = runtimeContext.getIntegerArgument(1);
        String result = null;
        try {
            result = rs.getMetaData().getColumnName(index);
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Moves the cursor to the next row of an XAPIResultSet object
     * 
     * @param rs XAPIResultSet resource
     * 
     * @return True if the cursor is on a valid row, false otherwise or on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataResultSetNext")
    @XAPIAliases( { "data_rs_next" })
    public void rsNext(RuntimeContext runtimeContext) throws XAPIException {
        log("next");
        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        boolean result = false;
        try {
            // Scripts must call this once before reading the first row, because a fresh JDBC
            // cursor starts before the first row.
            result = rs.next();
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Moves the cursor to the previous row of an XAPIResultSet object
     * 
     * @param rs XAPIResultSet resource
     * 
     * @return True if the cursor is on a valid row, false otherwise or on error.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataResultSetPrevious")
    @XAPIAliases( { "data_rs_previous" })
    public void rsPrevious(RuntimeContext runtimeContext) throws XAPIException {
        log("previous");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }

        boolean result = false;
        try {
            // Only scrollable result sets support moving backwards. On a forward-only set, the
            // driver's SQLException leads to a return value of false.
            result = rs.previous();
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns the value of the current row and at a given column in an XAPIResultSet object.
     * 
     * @param rs XAPIResultSet resource
     * 
     * @param column
     *            The column specified either by its index (1-based) or its name.
     * 
     * @return
     *         <p>
     *         The value. null if it is not defined.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(MandatoryArguments = 2)
    @XAPIFunction("dataResultSetGetObject")
    @XAPIAliases( { "data_rs_get_object" })
    public void rsGetObject(RuntimeContext runtimeContext) throws XAPIException {
        log("getObject");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        XAPIValueType type = runtimeContext.getArgumentType(1);
        Object result = null;
        try {
            // An integer argument selects the column by 1-based position, and a string argument
            // selects it by label. Any other type is rejected before the result set is touched.
            if (type == XAPIValueType.Integer) {
                int index = runtimeContext.getIntegerArgument(1);
                result = rs.getObject(index);
            } else if (type == XAPIValueType.String) {
                String name = runtimeContext.getStringArgument(1).getString();
                result = rs.getObject(name);
            } else {
                ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EXPECTING_STRINGORINT",
                        Integer.valueOf(0));
                return;
            }

        } catch (Throwable t) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        // The JDBC value is converted to a script value here, so LOB column types reach the script
        // through the type manager's conversion.
        result = fTypeManager.convertJDBCToXAPI(runtimeContext, result);

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns the current row number of a XAPIResultSet object, or -1 on error.
     * 
     * @param rs XAPIResultSet resource
     * 
     * @return the current row number
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = {}, DefaultValues = {}, MandatoryArguments = 1, MaximumArguments = 1)
    @XAPIFunction("dataResultSetGetRow")
    @XAPIAliases( { "data_rs_get_row" })
    public void rsGetRow(RuntimeContext runtimeContext) throws XAPIException {
        log("rsGetRow");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        int result = -1;
        try {
            // JDBC returns 0 when the cursor is not on a row, which is different from the -1 this
            // function returns on error.
            result = rs.getRow();
        } catch (Throwable t) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Moves the cursor to the given row of a XAPIResultSet object.
     * 
     * @param rs XAPIResultSet resource
     * 
     * @param row
     *            The row to move to. If <code>row</code> is negative, the cursor is
     *            positioned to the corresponding row from the last row. A <code>row</code> of 0 is rejected.
     * 
     * @return
     *         <p>
     *         true if successful and false if not.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.Integer }, DefaultValues = { "" }, MandatoryArguments = 2, MaximumArguments = 2)
    @XAPIFunction("dataResultSetAbsolute")
    @XAPIAliases( { "data_rs_absolute" })
    public void rsAbsolute(RuntimeContext runtimeContext) throws XAPIException {
        log("rsAbsolute");

        ResultSet rs = retrieveObject(getArgumentAsHandle(runtimeContext, 0), ResultSet.class);
        if (rs == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        int row = runtimeContext.getIntegerArgument(1);
        // Row 0 is rejected here and never reaches JDBC absolute(). Positive rows count from the
        // start, and negative rows count from the end, so -1 is the last row.
        if (row == 0) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_INVALID_ROW_INDEX", Integer.valueOf(row));
            return;
        }

        boolean result = false;
        try {
            result = rs.absolute(row);
        } catch (Throwable t) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false), t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns true if more data elements are available in the iterator.
     * <p>
     * 
     * @param iter
     *            The iterator object returned by <code>data_query_iterator</code>.
     * 
     * @return
     *         <p>
     *         true if more data objects are available and false otherwise. However, the function also fails if iter is
     *         not a valid Iterator.
     * 
     * @see data_query_iterator, data_iter_next
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataIteratorHasNext")
    @XAPIAliases( { "data_iter_has_next" })
    public void iterHasNext(RuntimeContext runtimeContext) throws XAPIException {
        log("iterHasNext");

        Iterator iter = retrieveObject(getArgumentAsHandle(runtimeContext, 0), Iterator.class);
        if (iter == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Boolean.valueOf(false),
                    "WARNING_EMPTY_ARGUMENT");
            return;
        }
        // hasNext is called with no catch, so a failure inside the iterator propagates out of this
        // function instead of returning false.
        boolean result = iter.hasNext();

        runtimeContext.setReturnValue(result);
    }

    /**
     * Removes the last element of an iterator.
     * 
     * @param iter
     *            The iterator object returned by <code>data_query_iterator</code>.
     * 
     * 
     * @see data_query_iterator, data_iter_next
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataIteratorRemove")
    @XAPIAliases( { "data_iter_remove" })
    public void iterRemove(RuntimeContext runtimeContext) throws XAPIException {
        log("iterRemove");

        Iterator iter = retrieveObject(getArgumentAsHandle(runtimeContext, 0), Iterator.class);
        if (iter == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // remove is delegated to the iterator without a catch, so whether it is supported depends
        // on the iterator returned by the Manager.
        iter.remove();
    }

    /**
     * Returns the next element of an iterator.
     * <p>
     * 
     * The typical use case for iterators is a while-loop like this:
     * <p>
     * 
     * <pre>
     *     // execute result handler
     *     $iter = data_query_iterator($dm, $sql, array(&quot;account&quot;=&gt;$acc, &quot;name&quot;=&gt;$n));
     *  
     *     while (data_iter_has_next($iter)) {
     *     	$row = data_iter_next($iter);
     *     	echo &quot;Row($row[&quot;ACCOUNT&quot;], $row[&quot;NAME&quot;])\n&quot;;
     *     }
     * </pre>
     * 
     * @param iter
     *            The iterator object returned by <code>data_query_iterator</code>.
     * 
     * @return
     *         <p>
     *         the next element of the iterator, or null if an error occurred.
     * 
     * @see data_query_iterator, data_iter_has_next
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataIteratorNext")
    @XAPIAliases( { "data_iter_next" })
    public void iterNext(RuntimeContext runtimeContext) throws XAPIException {
        log("iterNext");
        Iterator iter = retrieveObject(getArgumentAsHandle(runtimeContext, 0), Iterator.class);
        if (iter == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EMPTY_ARGUMENT");
            return;
        }

        // next is not guarded by hasNext here. Scripts are expected to check data_iter_has_next
        // first, and an exhausted iterator propagates its exception.
        Object result = iter.next();
        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns the length of a Blob object.
     *  @param blob
     *            The Blob object.
     * 
     * @return
     *         <p>
     *         the length of the Blob in bytes or -1 on error
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataBlobLength")
    @XAPIAliases( { "data_blob_length" })
    public void blobLength(RuntimeContext runtimeContext) throws XAPIException {
        log("blobLength");

        // The Blob is read from argument 0 through the type manager, which resolves the resource
        // to a java.sql.Blob.
        Blob blob = fTypeManager.getArgumentAsBlob(runtimeContext, 0);
        if (blob == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1),
                    "WARNING_EXPECTING_RESOURCE", "Blob", Integer.valueOf(0));
            return;
        }

        long result = 0;
        try {
            // The length comes back as a long and is returned unchanged. An error returns -1
            // instead.
            result = blob.length();
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Fetches a given number of bytes from a BLOB.
     * 
     * @param blob
     *            The Blob object.
     * 
     * @param pos
     *            The position of the first byte to read
     * 
     * @param len
     *            The number of bytes to read
     * 
     * @return
     *         <p>
     *         the bytes read or null on error
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String, XAPIValueType.Integer, XAPIValueType.Integer }, DefaultValues = {
            "", "", "" }, MandatoryArguments = 3)
    @XAPIFunction("dataBlobGetBytes")
    @XAPIAliases( { "data_blob_get_bytes" })
    public void blobGetBytes(RuntimeContext runtimeContext) throws XAPIException {
        log("blobGetBytes");

        Blob blob = fTypeManager.getArgumentAsBlob(runtimeContext, 0);
        if (blob == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EXPECTING_RESOURCE",
                    "Blob", Integer.valueOf(0));
            return;
        }

        int position = runtimeContext.getIntegerArgument(1);
        int length = runtimeContext.getIntegerArgument(2);
        byte[] result = null;
        try {
            // JDBC blob positions are 1-based, so position 1 with length 4 returns the first four
            // bytes.
            result = blob.getBytes(position, length);
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Sets a block of bytes on a BLOB.
     * 
     * @param blob
     *            The Blob object.
     * 
     * @param pos
     *            The position in the Blob where writing starts
     * 
     * @param str
     *            The string to write
     * 
     * @param off
     *            The offset in the bytes of the string where writing starts
     * 
     * @param len
     *            The number of bytes to write
     * 
     * @return
     *         <p>
     *         the number of bytes written or -1 on error
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String, XAPIValueType.Integer, XAPIValueType.String,
            XAPIValueType.Integer, XAPIValueType.Integer }, DefaultValues = { "", "", "", "", "" }, MandatoryArguments = 3)
    @XAPIFunction("dataBlobSetBytes")
    @XAPIAliases( { "data_blob_set_bytes" })
    public void blobSetBytes(RuntimeContext runtimeContext) throws XAPIException {
        log("blobSetBytes");
        Blob blob = fTypeManager.getArgumentAsBlob(runtimeContext, 0);
        if (blob == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1),
                    "WARNING_EXPECTING_RESOURCE", "Blob", Integer.valueOf(0));
            return;
        }

        int position = runtimeContext.getIntegerArgument(1);
        String string = runtimeContext.getStringArgument(2).getString();
        // getBytes uses the platform default charset, so the byte count can exceed the character
        // count for non-ASCII text.
        byte[] bytes = string.getBytes();
        int offset = 0;
        int length = bytes.length;

        int argCount = runtimeContext.countArguments();
        // The offset and length arguments are optional and default to 0 and the full byte length.
        // For "abc" with no extra arguments, all 3 bytes are written starting at position.
        if (argCount > 3) {
            offset = runtimeContext.getIntegerArgument(3);
        }
        if (argCount > 4) {
            length = runtimeContext.getIntegerArgument(4);
        }

        int result = 0;
        try {
            // position is 1-based in the Blob, while offset is 0-based in the byte array. The
            // result is the number of bytes the driver reports as written.
            result = blob.setBytes(position, bytes, offset, length);
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Converts the bytes of a string into a resource representation. Strings that already contain a BLOB in terms of
     * a sequence of bytes can be converted with this function to the object-based representation.
     * 
     * @param string
     *            The string that is to be converted.
     * 
     * @return
     *         <p>
     *         an opaque resource that can be used wherever BLOBs are expected.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataStringAsByteArray")
    @XAPIAliases( { "data_string_as_byte_array", "bytes" })
    public void stringAsByteArray(RuntimeContext runtimeContext) throws XAPIException {
        log("stringAsByteArray");

        String data = runtimeContext.getStringArgument(0).getString();
        // The string's data is wrapped in a resource that can be passed wherever a BLOB is
        // expected, for example as a bind parameter.
        Resource res = fTypeManager.createStringDataResource(data);
        runtimeContext.setReturnValue(res);
    }

    /**
     * Returns the length of a Clob object.
     * @param clob
     *            The Clob object.
     * 
     * @return
     *         <p>
     *         the length of the Clob in character or -1 on error
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "" }, MandatoryArguments = 1)
    @XAPIFunction("dataClobLength")
    @XAPIAliases( { "data_clob_length" })
    public void clobLength(RuntimeContext runtimeContext) throws XAPIException {
        log("clobLength");

        Clob clob = fTypeManager.getArgumentAsClob(runtimeContext, 0);
        if (clob == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1),
                    "WARNING_EXPECTING_RESOURCE", "Clob", Integer.valueOf(0));
            return;
        }

        long result = 0;
        try {
            // The Clob length is counted in characters, not bytes, and an error returns -1.
            result = clob.length();
        } catch (SQLException e) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, Integer.valueOf(-1), e);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

    /**
     * Returns an Clob object as a String.
     *  @param clob
     *            The Clob object.
     * 
     * @return
     *         <p>
     *         The data as a string, read from the ASCII stream of the Clob. If an error occurs, null is returned.
     * 
     * @ingroup data_funcs
     */
    @XAPIArguments(DefaultValueTypes = { XAPIValueType.String }, DefaultValues = { "", "" }, MandatoryArguments = 1)
    @XAPIFunction("dataClobGetString")
    @XAPIAliases( { "data_clob_get_string" })
    public void clobGetString(RuntimeContext runtimeContext) throws XAPIException {
        log("clobGetString");

        Clob clob = fTypeManager.getArgumentAsClob(runtimeContext, 0);
        if (clob == null) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, "WARNING_EXPECTING_RESOURCE",
                    "Clob", Integer.valueOf(0));
            return;
        }

        String result = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The ASCII stream is used, so characters outside ASCII do not come through unchanged.
            InputStream is = clob.getAsciiStream();
            // The stream is read in 1 KiB chunks until read() returns -1. A 2500-byte Clob is read
            // in three chunks of 1024, 1024 and 452 bytes.
            byte[] data = new byte[1024];
            int bytesRead = is.read(data);
            while (bytesRead != -1) {
                baos.write(data, 0, bytesRead);
                bytesRead = is.read(data);
            }

            // The collected bytes are decoded with the platform default charset.
            result = new String(baos.toByteArray());
        } catch (Throwable t) {
            ErrorHandler.functionFailed(getRuntimeServices(), runtimeContext, null, t);
            return;
        }

        runtimeContext.setReturnValue(result);
    }

}
