package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;

import java.beans.IntrospectionException;
import java.sql.SQLException;
import java.util.List;

/**
 * Row source over a List. Unlike the array-based set, it iterates the list and can restart after
 * close.
 */
public class QocListResultSet extends QocIteratorResultSet implements VTICosting {
	List originalItems_;



	/**
	 * @param itemsToQueryAgainst
	 * @throws ClassNotFoundException
	 * @throws IntrospectionException
	 */
	public QocListResultSet(List itemsToQueryAgainst, String className)
			throws SQLException, ClassNotFoundException, IntrospectionException {
		super(itemsToQueryAgainst, className);
		originalItems_ = itemsToQueryAgainst;

	}

	/**
	 * @param objects
	 * @param metadataClassName
	 * @param className
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws IntrospectionException
	 */
	public QocListResultSet(List objects, String metadataClassName,
			String className) throws SQLException, ClassNotFoundException,
			IntrospectionException {
		super(objects, metadataClassName, className);
		originalItems_ = objects;

	}

	/**
	 * The close method of the ResultSet parent
	 */
	@Override
	public void close() throws SQLException {
		// Close rewinds rather than releasing anything, so the same list can be read again from
		// its first item. Nothing happens if no list was stored.
		if (originalItems_ != null) {
			// reset the iterator - back to start.
			itemsToQueryAgainst_ = originalItems_.iterator();

		}
	}

	/**
	 * Implementation of the next method in the ResultSet interface.
	 * 
	 * @return boolean True if there is another record to process
	 * @exception java.sql.SQLException
	 */
	@Override
	public boolean next() throws SQLException {
		if (itemsToQueryAgainst_.hasNext()) {
			// Each call advances the shared iterator and keeps the new item as the current row.
			currentObj_ = (Object) itemsToQueryAgainst_.next();
			return true;
		}
		return false;
	}
}
