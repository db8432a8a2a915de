/*
 * Lets any Iterable feed the iterator-backed result set by taking a single iterator from it at
 * construction time.
 */
package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;

import java.beans.IntrospectionException;
import java.sql.SQLException;

/** An iterable result set, which iterates over the
 * Iterator obtained from the given Iterable
 */
public class QocIterableResultSet extends QocIteratorResultSet implements VTICosting {
	public QocIterableResultSet(Iterable objects, String typeName)
			throws SQLException, ClassNotFoundException, IntrospectionException {
		// A null Iterable passes a null iterator, which the superclass constructor accepts by
		// leaving its iterator and buffer unset.
		super(objects == null ? null : objects.iterator(), typeName);
	}

	public QocIterableResultSet(Iterable objects, String metaDataClassName, String typeName)
	throws SQLException, ClassNotFoundException, IntrospectionException
	{
		super(objects == null ? null : objects.iterator(), metaDataClassName, typeName);
	}
}
