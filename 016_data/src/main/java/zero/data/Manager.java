package zero.data;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.factory.DataFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import zero.core.logging.LogHelper;
import zero.data.factory.GlobalContextManagerResolver;
import zero.data.utils.Messages;
import zero.util.ExceptionUtils;

/**
 * Decorating Data class.
 * <p>
 * The default pass-thru constructor:
 * <p>
 * - manager is created with a reference to a {@link DataSource}. <br/>
 * - underlying connection is retrieved from {@link DataSource} as needed. <br/>
 * - underlying connection is closed when appropriate. This means the
 * application usage is with respect to the client programming model.
 * 
 * <p>
 * An advanced programming model supports calling {@link #retrieveConnection()}
 * to get the ball rolling:
 * <p>
 * - manager is created with a reference to a {@link DataSource}. <br/>
 * - underlying connection is retrieved as dictated by programmatic semantics.
 * <br/>
 * - underlying connection is closed when appropriate. This means the
 * application usage is with respect to the client programming model.
 * 
 * <p>
 * Yet another programming model initializes the manager with an underlying
 * connection:
 * <p>
 * - manager is created with a reference to a connection. <br/>
 * - underlying connection is given to each call to the {@link Data} services.
 * <br/>
 * - underlying connection is NOT checked out as needed nor closed when
 * appropriate. This means the application usage is with respect to the client
 * programming model.
 */
public class Manager {

    private static final String CLASS_NAME = Manager.class.getCanonicalName();
    /**
     * The logger is bound to the zero.data.messages resource bundle, which the logged message keys
     * are resolved against.
     */
    private static final Logger logger    = Logger.getLogger( CLASS_NAME, "zero.data.messages" );
    
    /**
     * Lazily filled caches of the lowercased database product name and version.
     */
    private String vendor	= null;
	private String version	= null;
	
    /**
     * Null exactly when the connection constructor was used.
     */
    private DataSource datasource = null;
    
    /**
     * In datasource mode this holds the currently checked-out connection and is null between calls
     * outside a transaction. In connection mode it is fixed for the manager's life.
     */
    protected Connection connection = null;

    /**
     * Chaining support, idea is for callers to simply test for an empty
     * collection and ensure transactions are symmetrical.
     */
    protected Stack<UUID> transactions = new Stack<UUID>();

    /**
     * Manager class includes a reference to a {@link DataSource} which is used
     * to checkout connections when requested.
     * 
     * @param datasource
     *            reference to a {@link DataSource}
     */
    public Manager( DataSource datasource ) {

    	final String METHOD_NAME = "Manager";
        
        logger.entering( CLASS_NAME, METHOD_NAME, datasource );
        
        // With the null check on the connection constructor, exactly one of datasource and
        // connection is set at construction. retrieveConnection relies on this to know how to
        // obtain a connection.
        if ( null == datasource ) {
            throw new DataRuntimeException( Messages.__( "DATASOURCE_CANNOT_BE_NULL" ) );
        }
        
        this.datasource = datasource;
        
        logger.exiting( CLASS_NAME, METHOD_NAME, this );
    }
    
    /**
     * Manager class includes a reference to a {@link Connection}, which is
     * used in all calls and will NOT be closed by the manager.
     * 
     * @param connection
     */
    public Manager( Connection connection ) {
    	
    	final String METHOD_NAME = "Manager";
        
        logger.entering( CLASS_NAME, METHOD_NAME, connection );
        
    	logger.entering( CLASS_NAME, METHOD_NAME );

    	// A null connection is rejected, so in connection mode the field is never null.
    	if ( null == connection )
    		throw new DataRuntimeException( Messages.__( "CONNECTION_CANNOT_BE_NULL" ) );

    	this.connection = connection;
    	
    	logger.exiting( CLASS_NAME, METHOD_NAME, this );
    }
    
    /**
     * Convenient factory method to create a manager instance using a DataSource from the global context. 
     * 
     * @param dbKey
     * @return
     */
    public static Manager create( final String dbKey ) {
    	
    	final String METHOD_NAME = "create";
        
        logger.entering( CLASS_NAME, METHOD_NAME, dbKey );
        
        final Manager manager;

        try {
        	
        	// Lookup by key in the global context. A missing entry surfaces as a
        	// DataRuntimeException from the constructor below.
        	DataSource ds = GlobalContextManagerResolver.getDataSourceByKey( dbKey );
        	
            // This could throw exception if datasource is null
            manager = new Manager( ds);
        	
        } catch ( DataRuntimeException e ) {
        	
        	// The wrapped message names the configuration path. Example: key "orders" is reported
        	// as "/config/db/orders".
        	throw new DataRuntimeException(
                Messages.___2( 
                    "MANAGER_CREATE_FAILED_DETAILS", 
                    "/config/db/" + dbKey,
                    e.getMessage() ), 
                e );
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
        logger.exiting( CLASS_NAME, METHOD_NAME, manager );
        
        return manager;
    }

    /**
     * Convenient factory method to create a manager instance using a DataSource from the global context,
     * verifying that the manager is valid.
     * 
     * @param dbKey
     * @param checkIsValid not used, validity is always checked
     * @return
     */
    public static Manager create( final String dbKey, boolean checkIsValid ) {
    	
    	final String METHOD_NAME = "create";
        
        logger.entering( CLASS_NAME, METHOD_NAME, dbKey );
        
    	// The flag is ignored, and validity is always checked. isValid fetches database metadata,
    	// so this opens a connection.
    	Manager manager = create( dbKey );
    	// An invalid manager is never returned from this method.
    	if ( !manager.isValid() ) {
    		throw new DataRuntimeException( Messages.__( "MANAGER_CREATE_FAILED" ) );
    	}

        logger.exiting( CLASS_NAME, METHOD_NAME, manager );
        
    	return manager;
    }

    protected Data getData( Connection connection ) {
    	
    	final String METHOD_NAME = "getData";
        
        logger.entering( CLASS_NAME, METHOD_NAME, connection );
        
        // A new Data wrapper is built for each operation and bound to whichever connection is
        // current at that moment.
        Data data = DataFactory.getData( connection );
        
        logger.exiting( CLASS_NAME, METHOD_NAME, data );
        
        return data;
    }
    
    /**
     * Retrieve a connection using current state.
     * 
     * <p>
     * If caller is NOT managing the connection
     * (via a call to {@link #beginTransaction()}}), then this is method can be
     * used by callers in an advanced programming model, other operations
     * (query, update, etc) will retrieve this instance and close it at the
     * appropriate time.
     * 
     * @return Connection
     */
    public Connection retrieveConnection() {
    	
    	final String METHOD_NAME = "retrieveConnection";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
    	Connection result = null;

        // we only allow callers to have the datasource or the connection,
        // that way we can always know how to get a connection
        
        if ( null == datasource ) {
        	
        	// datasource will only be null if the connection constructor was used
        	if ( null == connection ) {
        		throw new DataRuntimeException( Messages.__( "DATASOURCE_AND_CONNECTION_NULL" ) );
        	}
            
            LogHelper.log( 
                logger, 
                Level.FINEST, 
                CLASS_NAME, METHOD_NAME, 
                "CONNECTION_USING", new Object[]{ connection.getClass().getCanonicalName(), connection.hashCode() } );
        	
        	// In connection mode the same caller-supplied connection is always returned, inside or
        	// outside a transaction.
        	result = connection;
        	
        } else {

        	try {
        		
                // Outside a transaction, each call checks out a fresh connection and stores it in
                // the field. Inside one, the connection that began the transaction is reused so
                // every statement joins it.
                if ( !isInTransaction() ) {
                	connection = datasource.getConnection();
                }
                
                // Guards against a DataSource that returns null instead of throwing.
                if ( null == connection ) {
                	throw new DataRuntimeException( Messages.__( "CONNECTION_NULL" ) );
                }

                LogHelper.log( 
                    logger, 
                    Level.FINEST, 
                    CLASS_NAME, METHOD_NAME, 
                    "CONNECTION_USING", new Object[]{ connection.getClass().getCanonicalName(), connection.hashCode() } );
                
                result = connection;
                
            } catch ( SQLException e ) {
                // The message names only the DataSource class. The SQL cause is attached for
                // details.
                throw new DataRuntimeException( Messages.___2( "CONNECTION_FAILED", datasource.getClass().getCanonicalName() ), e );
            }
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
        return result;
    }

    /**
     * Close connection if it is not currently being managed. If the connection
     * is being managed by this instance, then it remains unclosed until
     * {@link #endTransaction()} is called.
     */
    public void closeConnection() {
    	
    	final String METHOD_NAME = "closeConnection";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        // Only datasource mode owns its connections. A connection passed to the constructor is
        // left open.
        if ( null != datasource ) {
        	
        	if ( null != connection ) {
        		
                try {
                	
                	// While a transaction is open the connection must survive individual
                	// statements. It is closed only by the final endTransaction.
                	if ( isInTransaction() ) {
                		LogHelper.log( logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_NOT_AUTO_COMMIT_NOT_CLOSED" );
                	} else {
                		connection.close();
                		
                        LogHelper.log( 
                            logger, 
                            Level.FINEST, 
                            CLASS_NAME, METHOD_NAME, 
                            "CONNECTION_CLOSED", new Object[]{ connection.getClass().getCanonicalName(), connection.hashCode() } );
                		
                		// Clearing the field makes the next retrieveConnection outside a
                		// transaction check out a new connection.
                		connection = null;
                		
                        // just to be sure, clear the transactions stack
                		while ( !transactions.empty() ) {
                			transactions.pop();
                		}
                	}
					
				} catch ( SQLException e ) {
		            // A failed close is logged and swallowed. The field then still holds the
		            // connection, and the stack is not cleared.
		            LogHelper.log( logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "CONNECTION_CLOSE_FAILURE", e );
				}
        		
        	} else {
	            // Reached, for example, when closeConnection is called again after a previous call
	            // already released the connection.
	            LogHelper.log( logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CONNECTION_NULL" );
        	}
        } else {
            // In connection mode the manager never closes the caller's connection, so this is the
            // normal path there.
            LogHelper.log( logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "DATASOURCE_NULL" );
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }
    
    public boolean isInTransaction() {
    	
    	final String METHOD_NAME = "isInTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
    	// Both conditions are needed. In datasource mode the field is nulled on close. In
    	// connection mode the field is never null, so the stack depth alone decides.
    	boolean result = !transactions.empty() && null != connection;
    	
    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
    	
    	return result;
    	
    }
    
    protected void setAutoCommit( boolean useAutoCommit ) {
    	
    	final String METHOD_NAME = "setAutoCommit";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        try {
        	// Acts on the connection field, which must already be set by retrieveConnection or the
        	// connection constructor.
        	connection.setAutoCommit( useAutoCommit );
        } catch ( SQLException e ) {
            throw new DataRuntimeException( Messages.___2( "SET_AUTO_COMMIT_FAILURE", connection.hashCode(), useAutoCommit, hashCode() ), e );
        } finally {
            logger.exiting( CLASS_NAME, METHOD_NAME );
        }
    }
    
    protected boolean getAutoCommit() {
    	
    	final String METHOD_NAME = "getAutoCommit";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
    	Boolean result = null;
    	
        try {
        	result = connection.getAutoCommit();
		} catch (SQLException e) {
            throw new DataRuntimeException( Messages.___2( "GET_AUTO_COMMIT_FAILURE", connection.hashCode(), hashCode() ), e );
		} finally {
	    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
		}
        
        return result;
    }
    
    public int getTransactionIsolation() {
    	
    	final String METHOD_NAME = "getTransactionIsolation";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
    	Integer result = null;

		try {
			
			// In datasource mode outside a transaction the field may be null between calls. Call
			// this inside a transaction or in connection mode.
			result = connection.getTransactionIsolation();
			
		} catch ( SQLException e ) {
			
            throw new DataRuntimeException( Messages.___2( "GET_ISOLATION_LEVEL_FAILURE", connection.hashCode(), hashCode() ), e );
		} finally {
			
	    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
		}
		
    	return result;
    }
    
    public void setTransactionIsolation( int level ) {
    	
    	final String METHOD_NAME = "setTransactionIsolation";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        try {
        	// Same precondition as reading the level: a connection must currently be held.
        	connection.setTransactionIsolation( level );
        } catch ( SQLException e ) {
            throw new DataRuntimeException( Messages.___2( "SET_ISOLATION_LEVEL_FAILURE", connection.hashCode(), level, hashCode() ), e );
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

    
    /**
     * Automates transaction processing by encapsulating transaction state
     * changes invoking execution by callers of the {@link LocalTransaction}.
     * Callers MUST implement the
     * {@link LocalTransaction#execute()} method, which
     * gets invoked in the correct transaction state, ie, while the caller is
     * managing the transaction.
     * 
     * @param tx
     *            an instance of {@link LocalTransaction}
     * @throws Exception
     */
    public void inTransaction( LocalTransaction tx ) throws Exception {
    	
    	final String METHOD_NAME = "inTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
    	// A null level keeps whatever isolation the connection already has.
    	inTransaction( null, tx );

        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

    /**
     * Automates transaction processing by encapsulating transaction state
     * changes invoking execution by callers of the {@link LocalTransaction}.
     * Callers MUST implement the
     * {@link LocalTransaction#execute()} method, which
     * gets invoked in the correct transaction state, ie, while the caller is
     * managing the transaction.
     * 
     * @param level
     *            an JDBC isolation level (Connection.TRANSACTION_*)
     * @param tx
     *            an instance of {@link LocalTransaction}
     * @throws Exception
     */
	public void inTransaction( Integer level, LocalTransaction tx ) throws Exception {
		
		final String METHOD_NAME = "inTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );

		String uuid = null;

		try {
			
			beginTransaction( level );
			// The id is read only after beginTransaction succeeded, so in the catch block a null
			// uuid means the failure happened while beginning, with nothing on the stack to roll
			// back.
			uuid = transactions.peek().toString();
			
			tx.execute();
			
			commitTransaction();

		} catch ( Exception e ) {

			String message;
			
			// Rollback is attempted only for a transaction this call actually began and while a
			// connection is still held.
			if ( null != uuid && null != connection ) {
				
		    	try {
					// A failed rollback is logged, not thrown, so the caller sees the original
					// failure rather than the rollback error.
					rollbackTransaction();
				} catch ( DataRuntimeException dre ) {
	                LogHelper.log( 
	                    logger, 
	                    Level.SEVERE, 
	                    CLASS_NAME, METHOD_NAME, 
	                    "END_TRANSACTION_FAILURE", new Object[]{ null == connection ? connection : connection.hashCode(), hashCode() }, dre );
				}
				
				message = Messages.___2( "TRANSACTION_FAILURE", uuid );
				
			} else {
				
				message = Messages.__( "BEGIN_TRANSACTION_FAILURE" );
			}
			
			// The root cause replaces any wrappers. A caller therefore gets the underlying
			// exception type, not the layer that wrapped it.
			e = (Exception) ExceptionUtils.getRootCause( e );

            LogHelper.log( logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, message, e );

			// Only SQL failures are wrapped in a DataRuntimeException carrying the transaction
			// message. Any other root cause is rethrown as is.
			if ( SQLException.class.isAssignableFrom( e.getClass() ) ) {
				throw new DataRuntimeException( message, e );
			} else {
				throw (Exception) e;
			}
			
		} finally {
			
            logger.exiting( CLASS_NAME, METHOD_NAME );
		}
	}

	/**
	 * Format arguments in order: existing transaction id, existing level, new transaction id,
	 * requested level.
	 */
	private static String MUST_MATCH_LEVEL =
	    "Joining transaction isolation level must match existing transaction:\n" +
	    "\tExisting\n" +
	    "\t\ttransaction -> %s isolation -> %s\n" +
	    "\tNew transaction -> %s isolation -> %s\n";
    
    /**
     * Caller assumes management of transaction with the respect to the
     * underlying connection (ie, transaction commands invoked on the
     * connection, eg, commit, rollback, begin, end).
     * 
     * <p>
     * The first call turns off autocommit for the underlying connection. Repeat
     * calls are counted as overlapping/encompassing transactions and the call
     * count is used to know when it is okay to undo autocommit handling. Even
     * though this looks weird, there are two valid reasons for doing that:
     * <ol>
     * <li>Caller has already called beginTransaction on the connection for
     * whatever reason. This frees the caller from having to know if the
     * connection should be managed, eg, test for autocommit.</li>
     * <li>Transactions are symmetrical from the client perspective. This allows
     * transactions to be broken out into smaller units, letting the code read
     * like a wizard.</li>
     * </ol>
     * 
     * <pre><code>
     * mgr.beginTransaction();
     * ...
     * mgr.commitTransaction();
     * </code></pre>
     * 
     * When the number of beginTransaction (and matching endTransaction) calls
     * net to 0, then autocommit is turned back on for the underlying connection
     * and the connection is disposed of.
     * 
     * <p>
     * A joining transaction that requests an isolation level must match the
     * isolation level of the existing transaction.
     * 
     * @param level
     *            an JDBC isolation level (Connection.TRANSACTION_*), or null
     *            to keep the current level
     */
	public void beginTransaction( Integer level ) {
    	
    	final String METHOD_NAME = "beginTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        // reuses the current connection when already in a transaction
        connection = retrieveConnection();
        
        // Must be evaluated after retrieveConnection and before the push below. With an empty
        // stack this is the outermost transaction, and in datasource mode the connection was just
        // checked out.
        boolean isFirstTx = !isInTransaction();
        
        UUID existingTx = null;
        if ( isFirstTx ) {
			// Autocommit is switched off only by the outermost begin. Nested begins leave the
			// connection as it is, and the stack depth tells endTransaction when to restore it.
			setAutoCommit( false );
		} else {
		    existingTx = transactions.peek();
		}
        
    	UUID newTx = UUID.randomUUID();;
		
		if ( null != level ) {
            // The current level is read even for the outermost transaction, so a connection
            // problem surfaces here before anything is pushed.
            int existingLevel = getTransactionIsolation();
    		// A joining transaction cannot change isolation. Example: existing level 2
    		// (READ_COMMITTED) with a requested 8 (SERIALIZABLE) throws, while a request for 2
    		// passes.
    		if ( !isFirstTx && level.intValue() != existingLevel ) {
    		    throw new DataRuntimeException(
                    String.format( 
                        MUST_MATCH_LEVEL,
                        existingTx.toString(),
                        existingLevel,
                        newTx.toString(),
                        level ) );
    		}
    		// For a nested transaction this sets the same level again, since the check above
    		// guarantees equality.
    		setTransactionIsolation( level );
		}

    	// The id is pushed last, so a failure in any step above leaves the nesting depth
    	// unchanged.
    	transactions.push( newTx );

        LogHelper.log( 
            logger, 
            Level.FINE, 
            CLASS_NAME, METHOD_NAME, 
            "TRANSACTION_START", new Object[]{ hashCode(), connection.hashCode() } );
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

	/**
	 * Overloaded, transaction starts normally.
	 */
    public void beginTransaction() {
        
    	final String METHOD_NAME = "beginTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );

    	// A null level joins any existing transaction without an isolation check.
    	beginTransaction( null );

        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

    /**
     * Ends the innermost transaction. When no transactions remain, autocommit
     * is turned back on for the underlying connection and the connection is
     * disposed of.
     */
	public void endTransaction() {
    	
    	final String METHOD_NAME = "endTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        if ( null != connection ) {
        	
        	// Pops the innermost id. If a connection is held but the stack is empty,
        	// java.util.Stack throws EmptyStackException.
        	transactions.pop();
        	
        	// Only when the outermost transaction ends is autocommit restored. Under JDBC, turning
        	// autocommit on also commits any still-pending work on the connection.
        	if ( transactions.empty() ) {
            	setAutoCommit( true );
        	}
        	
        	// In datasource mode this closes and releases the connection only once the stack is
        	// empty. Nested ends keep it open for the enclosing transaction.
        	closeConnection();
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

	/**
	 * Returns the id of the innermost transaction.
	 * @return
	 */
	public String getCurrentTransactionId() {
		// With no open transaction, java.util.Stack.peek throws EmptyStackException.
		return transactions.peek().toString();
	}

    /**
     * Rollback transaction and end it.
     */
	public void rollbackTransaction() {
    	
    	final String METHOD_NAME = "rollbackTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
    
    	// Unlike commit, rollback checks for an open transaction first and fails with
    	// TRANSACTION_NOT_STARTED.
    	if ( transactions.empty() || null == connection ) {
    		 throw new DataRuntimeException( Messages.__( "TRANSACTION_NOT_STARTED" ) );
    	}
        try {
        	// Rollback likewise reverts all uncommitted work on the connection, including that of
        	// enclosing transactions, while endTransaction below removes only the innermost entry.
        	connection.rollback();
            LogHelper.log( 
                logger, 
                Level.FINE, 
                CLASS_NAME, METHOD_NAME, 
                "TRANSACTION_ROLLBACK", new Object[] { transactions.toString(), hashCode(), connection.hashCode() } );
        } catch ( SQLException e ) {
            throw new DataRuntimeException( Messages.__( "TRANSACTION_ROLLBACK_FAILURE" ), e );
        }

        // Reached only when the rollback succeeded. On failure the stack keeps its entry and the
        // exception propagates.
        endTransaction();
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }

    /**
     * Commit transaction and end it.
     */
	public void commitTransaction() {
    	
    	final String METHOD_NAME = "commitTransaction";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
        try {
        	
        	// JDBC commit applies to all uncommitted work on the connection, so committing a
        	// nested transaction also commits the work of every enclosing transaction still on the
        	// stack.
        	connection.commit();
        	
            LogHelper.log( 
                logger, 
                Level.FINE, 
                CLASS_NAME, METHOD_NAME, 
                "TRANSACTION_COMMIT", new Object[] { hashCode(), connection.hashCode() } );
        	
            // Ending happens only after a successful commit. If commit throws, the entry stays on
            // the stack, so the caller (or inTransaction) can still roll it back.
            endTransaction();
        	
        } catch ( SQLException e ) {
            throw new DataRuntimeException( Messages.__( "TRANSACTION_COMMIT_FAILURE" ), e );
        }
        
        logger.exiting( CLASS_NAME, METHOD_NAME );
    }
    
    /**
     * Retrieve the query results as produced by the given result handler.
     * 
     * @param sql
     *            SQL select statement containing parameter placeholders (Type 3
     *            or 4 strings only).
     * @param handler
     *            result handler which references a generic type
     * @param parameters
     *            array of objects containing values for each placeholder in the
     *            sql, or null if there are no placeholders
     * @return the result produced by the handler
     * @throws DataRuntimeException
     *             on failure
     * @throws IllegalArgumentException
     *             if the parameter list does not match the number of
     *             placeholders in the sql string
     */
    public <T> T query( String sql, ResultHandler<T> handler, Object... parameters ) {
    	
    	final String METHOD_NAME = "query";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, handler, parameters } );
        
    	// Outside a transaction this checks out a connection that closeConnection below releases.
    	// Inside one, the transaction's connection is used and left open.
    	connection = retrieveConnection();
    	
    	T result;
    	try {
    	    result = getData( connection ).query( sql, handler, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Runs a query and collects the results as an array of column name,
     * value pairs.
     * 
     * @param sql a SQL select statement containing parameter placeholders
     * @param parameters array of objects containing values for each placeholder in the sql, 
     * or null if there are no placeholders
     * @return the result
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
	public Map<String, Object>[] queryArray( String sql, Object... parameters ) {
        
    	final String METHOD_NAME = "queryArray";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	// Same connection handling as query: released after the call outside a transaction, kept
    	// inside one.
    	connection = retrieveConnection();
    	
    	Map<String, Object>[] result;
    	try {
    	    result = getData( connection ).queryArray( sql, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
	}

    /**
     * Retrieves query result as a array of instances for the given class. 
     * 
     * @param sql SQL select statement containing parameter placeholders (Type 3 or 4 strings only)
     * @param beanClass target class definition which references a generic type, which can either extend a data bean, 
     * or contain the javax.persistence.* annotations
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> T[] queryArray( String sql, Class<T> beanClass, Object... parameters ) {
        
    	final String METHOD_NAME = "queryArray";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, beanClass, parameters } );

    	connection = retrieveConnection();
    	
    	T[] result;
    	try {
    	    result = getData( connection ).queryArray( sql, beanClass, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves the query result as an array using the given row handler object to convert the row results into an object.
     * 
     * @param sql a SQL select statement containing parameter placeholders
     * @param handler row handler object
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> T[] queryArray( String sql, RowHandler<T> handler, Object... parameters ) {
        
    	final String METHOD_NAME = "queryArray";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, handler, parameters } );
        
    	connection = retrieveConnection();
    	
    	T[] result;
    	try {
    	    result = getData( connection ).queryArray( sql, handler, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves the first row of a query result as a Map of column names to column values
     * @param sql a SQL select statement containing parameter placeholders
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result for the row
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
	public Map<String, Object> queryFirst( String sql, Object... parameters ) {
        
    	final String METHOD_NAME = "queryFirst";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	connection = retrieveConnection();
    	
    	Map<String, Object> result;
    	try {
    	    result = getData( connection ).queryFirst( sql, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
	}

    /**
     * Retrieves the first row of the query result as an object of the given class type.
     * 
     * @param sql a SQL select statement containing parameter placeholders
     * @param beanClass target class definition which references a generic type, which can either extend a data bean, or 
     * contain the javax.persistence.* annotations
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result for the row
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> T queryFirst( String sql, Class<T> beanClass, Object... parameters ) {
        
    	final String METHOD_NAME = "queryFirst";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, beanClass, parameters } );
        
    	connection = retrieveConnection();
    	
    	T result;
    	try {
    	    result = getData( connection ).queryFirst( sql, beanClass, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }
    /**
     * Retrieves the first row of the query result as a object, converting the row results by the given RowHandler
     * object.
     * 
     * @param sql a SQL select statement containing parameter placeholders
     * @param handler row handler object
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result for the row
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException
     *             if the parameter list does not match the number of
     *             placeholders in the sql string
     */
    public <T> T queryFirst( String sql, RowHandler<T> handler, Object... parameters ) {
        
    	final String METHOD_NAME = "queryFirst";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, handler, parameters } );
        
    	connection = retrieveConnection();
    	
    	T result;
    	try {
    	    result = getData( connection ).queryFirst( sql, handler, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves query result as a iterator of column name, value pairs.
     * 
     * @param sql
     *            a SQL select statement containing parameter placeholders
     * @param parameters
     *            array of objects containing values for each placeholder in the
     *            sql, or null if there are no placeholders
     * @return an iterator over the rows
     * @throws DataRuntimeException
     *             on failure
     * @throws IllegalArgumentException
     *             if the parameter list does not match the number of
     *             placeholders in the sql string
     */
    public Iterator<Map<String, Object>> queryIterator( String sql, Object... parameters ) {
        
    	final String METHOD_NAME = "queryIterator";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	// The connection stays open because the iterator reads rows from it as it is consumed.
    	// Outside a transaction, call closeConnection when done, before any other call on this
    	// manager replaces the held connection.
    	connection = retrieveConnection();
    	
    	Iterator<Map<String, Object>> result = getData( connection ).queryIterator( sql, parameters );
    	
    	// DO NOT CLOSE CONNECTION, UNTIL done with iterator!!!
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }
    
    /**
     * Retrieves query result as a iterator for the given class. 
     * 
     * @param sql SQL select statement containing parameter placeholders (Type 3 or 4 strings only)
     * @param beanClass target class definition which references a generic type, which can either extend a 
     * data bean, or contain the javax.persistence.* annotations
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return an iterator over the rows
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> Iterator<T> queryIterator( String sql, Class<T> beanClass, Object... parameters ) {
        
    	final String METHOD_NAME = "queryIterator";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, beanClass, parameters } );
        
    	// Same rule as the map iterator: the caller releases the connection with closeConnection
    	// after iterating.
    	connection = retrieveConnection();
    	
    	Iterator<T> result = getData( connection ).queryIterator( sql, beanClass, parameters );
    	
    	// DO NOT CLOSE CONNECTION, UNTIL done with iterator!!!
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves the query result as a iterator using the given row handler object
     * to convert the row results into an object.
     * 
     * @param sql SQL select statement containing parameter placeholders (Type 3 or 4 strings only)
     * @param handler row handler object
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return an iterator over the rows
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> Iterator<T> queryIterator( String sql, RowHandler<T> handler, Object... parameters ) {
        
    	final String METHOD_NAME = "queryIterator";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, handler, parameters } );
        
    	// Same rule as the map iterator: the caller releases the connection with closeConnection
    	// after iterating.
    	connection = retrieveConnection();
    	
    	Iterator<T> result = getData( connection ).queryIterator( sql, handler, parameters );
    	
    	// DO NOT CLOSE CONNECTION, UNTIL done with iterator!!!
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves query result in the form of a list of column name, value pairs.
     * @param sql a SQL select statement containing parameter placeholders
     * @param parameters array of objects containing values for each placeholder in the sql, 
     * or null if there are no placeholders
     * @return the result in the form of a list of column names
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
    public List<Map<String, Object>> queryList( String sql, Object... parameters  ) {
        
    	final String METHOD_NAME = "queryList";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	connection = retrieveConnection();
    	
    	List<Map<String, Object>> result;
    	try {
    	    result = getData( connection ).queryList(sql, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }
    
    /**
     * Retrieves query result as a list of instances of the given class
     * 
     * @param sql SQL select statement containing parameter placeholders (Type 3 or 4 strings only)
     * @param beanClass target class definition which references a generic type, which can either extend a 
     * data bean, or contain the javax.persistence.* annotations
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result
     * @throws DataRuntimeException
     *             on failure
     * @throws IllegalArgumentException
     *             if the parameter list does not match the number of
     *             placeholders in the sql string
     */
    public <T> List<T> queryList( String sql, Class<T> beanClass, Object... parameters ) {
        
    	final String METHOD_NAME = "queryList";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, beanClass, parameters } );
        
    	connection = retrieveConnection();
    	
    	List<T> result;
    	try {
    	    result = getData( connection ).queryList( sql, beanClass, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Retrieves the query result as a list using the given rowHandler object to
     * convert the row results into an object
     * 
     * @param sql SQL select statement containing parameter placeholders (Type 3 or 4 strings only)
     * @param handler row handler object
     * @param parameters array of objects containing values for each placeholder in the sql, or null if there are no placeholders
     * @return the result
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number of placeholders in the sql string
     */
    public <T> List<T> queryList( String sql, RowHandler<T> handler, Object... parameters ) {
        
    	final String METHOD_NAME = "queryList";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, handler, parameters } );
        
    	connection = retrieveConnection();
    	
    	List<T> result;
    	try {
    	    result = getData( connection ).queryList( sql, handler, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

	public ResultSet queryResults( String sql, Object... parameters ) {
	   
	    final String METHOD_NAME = "queryResults";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
	    // The result set depends on the open connection. Outside a transaction, the caller must
	    // call closeConnection after reading it.
	    connection = retrieveConnection();
	    
        ResultSet result = getData( connection ).queryResults( sql, parameters );
    	
    	// DO NOT CLOSE CONNECTION, UNTIL done with result set!!!
        
    	return result;
	}

    /**
     * Insert, delete or update one or more rows of a table.
     * @param sql a SQL insert, update or delete statement containing parameter placeholders
     * @param parameters array of objects containing values for each placeholder in the sql, 
     * or null if there are no placeholders
     * @return the number of rows that were updated
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
    public int update( String sql, Object... parameters ) {
        
    	final String METHOD_NAME = "update";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	// Outside a transaction the update runs with autocommit as the pool supplies it. Inside
    	// one, it joins the open transaction and is committed or rolled back with it.
    	connection = retrieveConnection();
    	
    	int result;
    	try {
    	    result = getData( connection ).update( sql, parameters );
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Perform an insert, and get the generated keys
     * 
     * @param sql    a SQL insert or update statement containing parameter placeholders
     * @param returnClass a specific class to place the result into
     * @param columnNames an array of the desired column names in the resulting class, upper-cased in place
     * @param parameters a list of the desired values for the placeholders in the SQL statement
     * @return the generated keys as an instance of returnClass
	 * @throws DataRuntimeException on failure
	 * @throws IllegalArgumentException if the parameter list does not match the number 
	 * of placeholders in the sql string
     */
    @SuppressWarnings("unchecked")
	public <T> T insert( String sql, Class<T> returnClass, String[] columnNames, Object... parameters ) {
        
    	final String METHOD_NAME = "insert";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, returnClass, columnNames, parameters } );

        connection = retrieveConnection();
    	
    	// The caller's array is modified in place. Example: {"id", "name"} becomes {"ID", "NAME"},
    	// and a null element throws before the insert runs.
    	for ( int i = 0; i < columnNames.length; i++ ) {
    	    columnNames[ i ] = columnNames[ i ].toUpperCase();
    	}

    	// The cast is unchecked. The value returned by the data layer is assumed to be an instance
    	// of returnClass.
    	T result;
    	try {
    	    result = (T) getData( connection ).update( sql, returnClass, columnNames, parameters );
    	} finally {
    	    closeConnection();
    	}
    	
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Update many rows at a time
     * @param sql a SQL insert or update statement containing parameter placeholders
     * @param parameters Iterable collection containing objects to bind to the sql string, 
     * or null if there are no placeholders
     * @return an array of integers indicating the number of affected rows for each row 
     * bound to the sql statement. <br/>
	 * -2 	SQL_NO_INFO - indicates that the statement has completed successfully but the number of rows affected is unknown <br/>
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
    public <T> int[] updateMany( String sql, Iterable<T> parameters ) {
        
    	final String METHOD_NAME = "updateMany";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	connection = retrieveConnection();
    	
    	int[] result;
    	try {
    	    result = getData( connection ).updateMany( sql, parameters ) ;
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Update many rows at a time
     * @param sql a SQL insert or update statement containing parameter placeholders
     * @param parameters Iterator collection containing objects to bind to the sql string, 
     * or null if there are no placeholders
     * @return an array of integers indicating the number of affected rows for each row 
     * bound to the sql statement. <br/>
	 * -2 	SQL_NO_INFO - indicates that the statement has completed successfully but the number of rows affected is unknown <br/>
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
    public <T> int[] updateMany( String sql, Iterator<T> parameters ) {
        
    	final String METHOD_NAME = "updateMany";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	connection = retrieveConnection();
    	
    	int[] result;
    	try {
    	    result = getData( connection ).updateMany( sql, parameters ) ;
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }

    /**
     * Update many rows at a time
     * @param sql a SQL insert or update statement containing parameter placeholders
     * @param parameters array containing objects to bind to the sql string, 
     * or null if there are no placeholders
     * @return an array of integers indicating the number of affected rows for each row 
     * bound to the sql statement. <br/>
	 * -2 	SQL_NO_INFO - indicates that the statement has completed successfully but the number of rows affected is unknown <br/>
     * @throws DataRuntimeException on failure
     * @throws IllegalArgumentException if the parameter list does not match the number 
     * of placeholders in the sql string
     */
    public <T> int[] updateMany( String sql, T[] parameters ) {
        
    	final String METHOD_NAME = "updateMany";
        
        logger.entering( CLASS_NAME, METHOD_NAME, new Object[]{  sql, parameters } );
        
    	connection = retrieveConnection();
    	
    	int[] result;
    	try {
    	    result = getData( connection ).updateMany( sql, parameters ) ;
    	} finally {
    	    closeConnection();
    	}
        
        logger.exiting( CLASS_NAME, METHOD_NAME, result );
        
    	return result;
    }
    
    public boolean isValid() {
    	
    	final String METHOD_NAME = "isValid";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
		boolean result = true;
		
		if ( null == datasource && null == connection ) {
			result = false;
		}
		
	    // Fetching metadata requires a connection, so validation fails with an exception rather
	    // than false if none can be obtained.
	    ensureDatabaseMetaData();
	    
	    if ( vendor == null || vendor.indexOf( vendor ) < 0 ) {
	    	LogHelper.log( logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "BAD_VENDOR", new Object[]{ vendor } );
	    	result = false;
	    }

	    if ( version == null || !version.startsWith( version ) || version.indexOf( " " + version ) >= 0 ) {
	    	LogHelper.log( logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "BAD_VERSION", new Object[]{ version } );
	    	result = false;
	    }
	    
    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
	    
	    return result;
    }
    
	public String getVendor() {
    	
    	final String METHOD_NAME = "getVendor";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
		ensureDatabaseMetaData();
		
		String result = vendor;
		
    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
		
		return result;
		
	}

	public String getVersion() {
    	
    	final String METHOD_NAME = "getVersion";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
		ensureDatabaseMetaData();
		
		String result = version;
		
    	logger.exiting( CLASS_NAME, METHOD_NAME, result );
		
		return result; 
		
	}

	private void ensureDatabaseMetaData() {
    	
    	final String METHOD_NAME = "ensureDatabaseMetaData";
        
        logger.entering( CLASS_NAME, METHOD_NAME );
        
	    // Vendor and version are cached per manager. If either is missing, both are fetched again.
	    if ( vendor == null || version == null ) {
	    	try {
	    		
	    		// In datasource mode outside a transaction this checks out its own connection just
	    		// for the metadata.
	    		Connection con = retrieveConnection();

				DatabaseMetaData dmd = con.getMetaData();
				
				// Stored lowercased, so any comparison against the cached vendor must use
				// lowercase text.
				String theVendor = dmd.getDatabaseProductName().toLowerCase();

                if ( logger.isLoggable( Level.FINE ) ) {
                    LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "VENDOR", new Object[]{ theVendor } );
                }
	    		
	    		vendor = theVendor;
	    		
				// The version is lowercased with an English locale and cached the same way.
				String theVersion = dmd.getDatabaseProductVersion().toLowerCase( Locale.ENGLISH );
				
                if ( logger.isLoggable( Level.FINE ) ) {
	                LogHelper.log( logger, Level.FINE, CLASS_NAME, METHOD_NAME, "VERSION", new Object[]{ theVersion } );
                }

	    		version = theVersion;
	    		
	    		closeConnection();
	    		
			} catch ( SQLException e ) {
				throw new DataRuntimeException( Messages.__( "DB_INFO_FAILURE" ) );
			}
	    }

        logger.exiting( CLASS_NAME, METHOD_NAME );
	}
}
