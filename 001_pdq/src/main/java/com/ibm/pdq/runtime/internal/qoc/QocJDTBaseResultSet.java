package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTITemplate;
import com.ibm.pdq.runtime.internal.QOCResultSetMetaDataForJavaType;

import java.beans.IntrospectionException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * superclass for an entirely JDT-based project's version of VTI result sets
 *  
 */
abstract class QocJDTBaseResultSet extends VTITemplate implements
        VTICosting
{
    QOCResultSetMetaDataForJavaType metadata_;

    /**
     * Set before the constructor body runs. This is the loader that defined the concrete class,
     * not the thread's loader.
     */
    ClassLoader loader_ = this.getClass().getClassLoader();


    public QocJDTBaseResultSet(String typeName) throws SQLException,
            ClassNotFoundException, IntrospectionException
    {
		setMetaData(typeName);
    }


    /**
     * Sets metadata_ to a new QocJdtResultSetMetaDataForJavaTypeImpl
     * instance for the given type name.
     * 
     * @throws IntrospectionException
     */
    private void setMetaData(String typeName) throws ClassNotFoundException,
            IntrospectionException
    {
		// No cache is used here, unlike QocBaseResultSet. Every instance builds new metadata from
		// the type name.
		metadata_ = new QocJdtResultSetMetaDataForJavaTypeImpl(typeName);
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return metadata_;
    }
}
