package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTIEnvironment;

import java.beans.IntrospectionException;
import java.sql.SQLException;

/**
 * This class implements the ResultSet interface. It implements functionality
 * for going back and forth between Java functions and SQL queries.
 * 
 */
public class QocResultSet extends QocBaseResultSet implements VTICosting {


	private static final String copyrightNotice = "\u00a9 Copyright Sample Vendor 2006, 2007";

	/**
	 * -1 means before the first row; next() must be called before any getObject.
	 */
	int currentRow_ = -1;
	Object[] itemsToQueryAgainst_;


	/**
	 * @param itemsToQueryAgainst
	 * @throws ClassNotFoundException
	 * @throws IntrospectionException
	 */
	public QocResultSet(Object[] itemsToQueryAgainst, String className)
			throws SQLException, ClassNotFoundException, IntrospectionException {
		super(className);

		if (itemsToQueryAgainst != null) {
			itemsToQueryAgainst_ = itemsToQueryAgainst;
		}
	}

	/**
	 * @param objects
	 * @param metadataClassName
	 * @param className
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws IntrospectionException
	 */
	public QocResultSet(Object[] objects, String metadataClassName,
			String className) throws SQLException, ClassNotFoundException,
			IntrospectionException {
		super(metadataClassName, className);
		if (objects != null) {
			itemsToQueryAgainst_ = objects;
		}
	}

	/**
	 * The close method of the ResultSet parent
	 */

	public void close() throws SQLException {
		// Rewinds to before the first row so the same array can be scanned again.
		currentRow_ = -1;
	}

	/**
	 * Implementation of the next method in the ResultSet interface.
	 * 
	 * @return boolean True if there is another record to process
	 * @exception java.sql.SQLException
	 */

	public boolean next() throws SQLException {
		// The index keeps growing on repeated calls. e.g. with 3 items, calls return true for rows
		// 0 to 2 and false from 3 on.
		currentRow_++;
		return (currentRow_ < itemsToQueryAgainst_.length);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject(int col) throws SQLException {
		try {
			// The metadata extracts column col from the current item; wasNull_ records the result
			// for wasNull().
			Object obj = metadata_.returnColumnValueForObject(
					itemsToQueryAgainst_[currentRow_], col);
			wasNull_ = (obj == null);
			return obj;
		} catch (Exception ex) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new SQLException(ex.getMessage());
		}
	}

	/**
	 * Fixed estimates for the query engine's planner, independent of the actual array length.
	 */
	public double getEstimatedCostPerInstantiation(VTIEnvironment arg0)
			throws SQLException {
		return 100000;
	}

	public double getEstimatedRowCount(VTIEnvironment arg0) throws SQLException {
		return 10000;

	}

	public boolean supportsMultipleInstantiations(VTIEnvironment arg0)
			throws SQLException {
		return true;
	}

}
