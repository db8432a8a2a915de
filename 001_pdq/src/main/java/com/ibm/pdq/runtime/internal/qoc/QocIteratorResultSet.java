package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTIEnvironment;

import java.beans.IntrospectionException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator result set w/a single Iterator object as input. Rows that
 * have been read are kept in a temp buffer so the result set can be
 * scanned again after close().
 *  
 */
public class QocIteratorResultSet extends QocBaseResultSet implements VTICosting
{
	private static final String copyrightNotice = "© Copyright Sample Works 2006, 2007";
	
    
    Object currentObj_;

    Iterator itemsToQueryAgainst_;
    
    Iterator originalItemsToQueryAgainst_;
    
    /**
     * Set once the source iterator has been found empty. After that, running past the end never
     * switches back to it.
     */
    private boolean iterConsumed_ = false;
    
    ArrayList tempBuffer_;
    
    /**
     * Counts close() calls. Rows are added to tempBuffer_ only while this is 0, so replayed rows
     * are not buffered twice.
     */
    private int closed_ = 0;
    
    public QocIteratorResultSet(Iterator objects, String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
    	super(typeName);
    	
    	// With null input neither an iterator nor a buffer is set, so next() must not be called.
    	if (objects != null)
    	{
    		itemsToQueryAgainst_ = objects;
	    	originalItemsToQueryAgainst_ = objects;
	        tempBuffer_ = new ArrayList();
    	}
        
    }

    public QocIteratorResultSet(Iterator objects, String metadataClassName, String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
    	super(metadataClassName, typeName);
    	
    	if (objects != null)
    	{
    		itemsToQueryAgainst_ = objects;
	    	originalItemsToQueryAgainst_ = objects;
	        tempBuffer_ = new ArrayList();
    	}
    }

  
    /* support a list instead of an iterator, since we are
     * calling iterator() on it anyway.
     */
    protected QocIteratorResultSet(List objects, String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
    	super(typeName);
    	
    	if (objects != null)
    	{
    		itemsToQueryAgainst_ = objects.iterator();
	    	originalItemsToQueryAgainst_ = itemsToQueryAgainst_;
	        tempBuffer_ = new ArrayList();
    	}
        
    }

    protected QocIteratorResultSet(List objects, String metadataClassName, String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
    	super(metadataClassName, typeName);
    	
    	if (objects != null)
    	{
    		itemsToQueryAgainst_ = objects.iterator();
	    	originalItemsToQueryAgainst_ = itemsToQueryAgainst_;
	        tempBuffer_ = new ArrayList();
    	}
    	
    }
    
    /**
     * Tuples are stored in temp buffer, so create a new iterator from the
     * array list and iterate over it
     */
    public void close() throws SQLException
    {
    	// Rewinds to the rows read so far. The next scan replays them from the buffer and does not
    	// pull them from the source again.
    	if (tempBuffer_ != null)
    	{
    		closed_++;
    		itemsToQueryAgainst_ = tempBuffer_.iterator();
    	}
    }
    	

    public boolean next() throws SQLException
    {
    	if (itemsToQueryAgainst_.hasNext())
    	{
    		currentObj_ = itemsToQueryAgainst_.next();
            if (closed_ == 0)
            {
                tempBuffer_.add(currentObj_);
            }
    		return true;
    	}
    	else
    	{
    		// if the iterator is consumed or we are not in the temp buffer, don't re-scan
    		if (iterConsumed_ || (originalItemsToQueryAgainst_ == itemsToQueryAgainst_))
    		{
    			iterConsumed_ = true;
    			return false;
    		}
    		else
    		{
    			// we are in the temp buffer, and are not sure if we consumed the iterator
    			// so switch back to the original iterator and test again
        		itemsToQueryAgainst_ = originalItemsToQueryAgainst_;
        		closed_ = 0;
        		if (itemsToQueryAgainst_.hasNext())
        		{
        			currentObj_ = itemsToQueryAgainst_.next();
                    if (closed_ == 0)
                    {
                        tempBuffer_.add(currentObj_);
                    }
        			return true;
        		}
    			// we must have consumed during the re-execution
    			iterConsumed_ = true;
    			return false;
    		}
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.sql.ResultSet#getObject(int)
     */
    public Object getObject(int col) throws SQLException
    {
        try
        {
            // wasNull_ is set on every call. Any failure is rethrown as an SQLException that keeps
            // only the message.
            Object obj = metadata_.returnColumnValueForObject(currentObj_, col);
            wasNull_ = (obj == null);
            return obj;
        }
        catch (Exception ex)
        {
        	throw new SQLException(ex.getMessage());
        }
    }
    
    /**
     * Fixed estimates that ignore the environment.
     */
    public double getEstimatedCostPerInstantiation(VTIEnvironment env) throws SQLException
    {
        return 100000;
    }
    
    public double getEstimatedRowCount(VTIEnvironment env) throws SQLException
    {
        return 10000;
    }

    public boolean supportsMultipleInstantiations(VTIEnvironment env)
            throws SQLException
    {
        // Multiple scans are supported because close() rewinds to the buffered rows.
        return true;
    }

  
}
