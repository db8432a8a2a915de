package zero.data.handler;

import com.ibm.pdq.runtime.data.handlers.BeanRowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This handler turns the rows of a ResultSet into JavaBeans keyed by a column.
* Each row is turned into a new instance of <code>requiredType</code> by a
* <code>BeanRowHandler</code>.
*/
public class BeanKeyedResultSetHandler<K> extends KeyedResultSetHandler<K> { 
    
    /** The Constant CLASS_NAME. */
    private static String CLASS_NAME = BeanKeyedResultSetHandler.class.getCanonicalName();
    
    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.data.messages");

    /**
     * Instantiates a new bean ResultSetHandler.
     *
     * @param requiredType the klass type to use when creating JavaBeans.
     */
    public BeanKeyedResultSetHandler(final int keyColumnIndex, final Class<K> requiredType) {
        // The key column is chosen by index here, while each row becomes a new instance of
        // requiredType.
        super(keyColumnIndex);
        
        final String METHOD_NAME = "BeanKeyedResultSetHandler";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {keyColumnIndex, requiredType});

        // The row factory is created once and reused for every row this handler maps.
        this.rowFactory = new BeanRowHandler<K>(requiredType);
	if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,this);
    }

	public BeanKeyedResultSetHandler(final String keyColumnName, final Class<K> requiredType) {
        // Same as the index constructor, but the key column is chosen by name.
        super(keyColumnName);
        
        final String METHOD_NAME = "BeanKeyedResultSetHandler";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {keyColumnName, requiredType});

        this.rowFactory = new BeanRowHandler<K>(requiredType);
	    if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,this);
    }

    /**
     * Make a new JavaBean from the given ResultSet.
     *
     * @param rs ResultSet with a cursor positioned on the current row.
     *
     * @return A new JavaBean
     *
     * @throws SQLException if a database error occurs
     */
    @Override
    protected K makeRow(final ResultSet rs) throws SQLException {
        final String METHOD_NAME = "makeRow";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME);
        // A null target is passed, so the row handler creates a fresh bean for every row instead
        // of filling an existing one.
        K value = (K)rowFactory.handle(rs,null);
        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,value);
        return (K)value;
    }

}
