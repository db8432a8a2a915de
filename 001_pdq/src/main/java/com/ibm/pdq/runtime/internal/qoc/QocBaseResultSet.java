/*
 * Base for result sets that present Java objects as rows to the VTI layer, with column values
 * supplied by a subclass's getObject. Column metadata comes either from a named metadata class
 * that the second constructor loads and instantiates or, when that fails or is not requested, from
 * a reflection-based implementation built for the row type and kept in a static cache keyed by
 * type name. The typed getters all go through getObject: reference types are cast as returned,
 * while primitive getters read wasNull_ after the call and return 0 or false for a null value.
 * Subclasses must therefore set wasNull_ in getObject before returning.
 */
package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTICosting;
import com.ibm.jqe.sql.vti.VTITemplate;
import com.ibm.pdq.runtime.internal.QOCResultSetMetaDataForJavaType;

import java.beans.IntrospectionException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

abstract class QocBaseResultSet extends VTITemplate implements VTICosting
{
	private static final String copyrightNotice = "© Copyright Sample Works 2006, 2007";
	
    /**
     * Set by the subclass's getObject and read by the primitive getters and wasNull() for the most
     * recently fetched column.
     */
    protected boolean wasNull_ = false;

    // the metadata cache
    static Hashtable<String, QOCResultSetMetaDataForJavaType> vtiMetaDataCache = new Hashtable<String, QOCResultSetMetaDataForJavaType>();

    QOCResultSetMetaDataForJavaType metadata_;

    public QocBaseResultSet(String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
	setMetaData(typeName);
    }
    
    public QocBaseResultSet(String metaDataClassName, String typeName) throws SQLException, ClassNotFoundException, IntrospectionException
    {
   
	// Any failure here, such as a missing class, one that cannot be instantiated, or one that is
	// not a QOCResultSetMetaDataForJavaType, falls through to the reflection path.
	try
    {
	    ClassLoader classLoader = VTIClassLoaderHelper.getCurrentThreadClassLoader();
	    
	    if (classLoader != null)
        {
			// Prefers the loader from VTIClassLoaderHelper so that a metadata class visible only
			// to that loader can be found; without one, Class.forName uses this class's own
			// loader.
			metadata_ = (QOCResultSetMetaDataForJavaType) (Class.forName(metaDataClassName, true, classLoader).newInstance());

        }
	    else
	    {
            metadata_ = (QOCResultSetMetaDataForJavaType) (Class.forName(metaDataClassName).newInstance());
	    }

    }
	catch (Exception ex)
	{
	    // we could not load the metadata class, so
	    // fall back on reflection
	    setMetaData(typeName );
	}    
    }

    /**
     * Sets metadata_ to a QOCResultSetMetaDataForJavaType instance, either
     * by creating a new one, or retrieving one from the cache.
     * 
     * @throws IntrospectionException
     */
    private void setMetaData(String typeName) throws ClassNotFoundException,
            IntrospectionException
    {

	// A hit reuses the shared instance, so result sets for the same type name share one metadata
	// object; typeName must not be null, since Hashtable rejects null keys.
	metadata_ = vtiMetaDataCache.get(typeName);
	if (metadata_ == null)
	{
        ClassLoader classLoader = VTIClassLoaderHelper.getCurrentThreadClassLoader();
        
        if (classLoader != null)
        {
            // Class.forName initialises the row class and throws ClassNotFoundException if the
            // chosen loader cannot find it; that exception reaches the caller and nothing is
            // cached.
            metadata_ = new QocResultSetMetaDataForJavaTypeImpl(Class.forName(typeName, true, classLoader));
        }
        else
        {
            metadata_ = new QocResultSetMetaDataForJavaTypeImpl(Class.forName(typeName));
        }

	    // add type/metadata pair to cache
	    vtiMetaDataCache.put(typeName, metadata_);

	}
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
	return metadata_;
    }
    
    /**
     * Object-typed getters cast without a null check, so a null column value comes back as null.
     */
    public String getString(int col) throws SQLException
    {
	return (String) getObject(col);
    }

    public int getInt(int col) throws SQLException
    {
	Object o = getObject(col);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    // The column value must be an Integer; any other non-null type fails with
	    // ClassCastException instead of being converted.
	    return ((Integer) o).intValue();
	}
    }

    public byte[] getBytes(int col) throws SQLException
    {
	return (byte[]) getObject(col);
    }

    public short getShort(int col) throws SQLException
    {
	Object o = getObject(col);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    return ((Short) o).shortValue();
	}

    }

    public double getDouble(int col) throws SQLException
    {
	Object o = getObject(col);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    // A Float is widened so that a float column can also be read as double; anything else must
	    // be a Double.
	    if (o instanceof Float)
	    {
		return ((Float) o).doubleValue();
	    }
	    return ((Double) o).doubleValue();
	}
    }

    public float getFloat(int col) throws SQLException
    {
	Object o = getObject(col);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    return ((Float) o).floatValue();
	}
    }

    public boolean getBoolean(int col) throws SQLException
    {
	Object o = getObject(col);
	if (wasNull_)
	{
	    return false;
	}
	else
	{
	    return ((Boolean) o).booleanValue();
	}
    }

    public Timestamp getTimestamp(int col) throws SQLException
    {
	return (Timestamp) getObject(col);
    }
    
    public Array getArray(int columnIndex) throws SQLException {
	return (Array)getObject(columnIndex);
    }
    
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
	return (InputStream)getObject(columnIndex);
    }
    
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
	return (BigDecimal)getObject(columnIndex);		
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
	return (BigDecimal)getObject(columnIndex);
    }
    
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
	return (InputStream)getObject(columnIndex);
    }
    
    public Blob getBlob(int columnIndex) throws SQLException {
	return (Blob)getObject(columnIndex);
    }
    
    public byte getByte(int columnIndex) throws SQLException {
	Object o = getObject(columnIndex);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    return ((Byte) o).byteValue();
	}
    }
    
    public Reader getCharacterStream(int columnIndex) throws SQLException {
	return (Reader)getObject(columnIndex);
    }
    
    public Clob getClob(int columnIndex) throws SQLException {
	return (Clob)getObject(columnIndex);
    }
    
    public Date getDate(int columnIndex) throws SQLException {
	return (Date)getObject(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
	Object o = getObject(columnIndex);
	if (wasNull_)
	{
	    return 0;
	}
	else
	{
	    return ((Long) o).longValue();
	}
    }
    
    public Ref getRef(int columnIndex) throws SQLException {
	return (Ref)getObject(columnIndex);
    }
    
    public Time getTime(int columnIndex) throws SQLException {
	return (Time)getObject(columnIndex);
    }
    
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
	return (InputStream)getObject(columnIndex);
    }
    
    public URL getURL(int columnIndex) throws SQLException {
	return (URL)getObject(columnIndex);
    }
    
    public boolean wasNull() throws SQLException {
	return wasNull_;
    }

}
